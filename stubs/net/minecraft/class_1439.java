// Stand-in for Minecraft's iron golem (class_1439): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Set;

public class class_1439 extends class_1308 {
    public class_1439(class_1937 world) { super(world, "iron_golem", 1.4f, 2.7f, 2.3f, Set.of()); }
}
