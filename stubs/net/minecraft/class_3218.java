// Stand-in for Minecraft's server world (class_3218): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218() { super(OVERWORLD); }

    public class_4153 method_19494() { return poi; }

    public class_3765 method_19502(class_2338 pos) {
        // First covering raid, where Minecraft picks the nearest.
        for (class_3765 raid : raids) {
            if (raid.covers(pos)) return raid;
        }
        return null;
    }
}
