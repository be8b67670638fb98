// Stand-in for Minecraft's voxel shape (class_265): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.List;

/** A collision shape: boxes in block-local coordinates (0..1, taller for fences and walls). */
public final class class_265 {
    static final class_265 EMPTY = new class_265();
    static final class_265 FULL = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    final List<class_238> boxes;

    class_265(class_238... boxes) { this.boxes = List.of(boxes); }

    public boolean method_1110() { return boxes.isEmpty(); }
}
