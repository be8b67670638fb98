// Stand-in for Minecraft's hostile mob (class_1588): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Set;

public class class_1588 extends class_1308 {
    public class_1588(class_1937 world) { super(world, "hostile", 0.6f, 1.95f, 1.74f, Set.of()); }
}
