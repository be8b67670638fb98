// Stand-in for Minecraft's raid (class_3765): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_3765 {
    final class_2338 center;
    final int radius;

    class_3765(class_2338 center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    boolean covers(class_2338 pos) { return center.method_10262(pos) <= (double) radius * radius; }
}
