// Stand-in for Minecraft's player (class_1657): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Set;

public class class_1657 extends class_1309 {
    public class_1657(class_1937 world) { super(world, "player", 0.6f, 1.8f, 1.62f, Set.of()); }
}
