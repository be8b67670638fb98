// Stand-in for Minecraft's raycast context (class_3959): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_3959 {
    final class_243 start, end;
    final class_3960 shapeType;
    final class_242 fluidHandling;
    final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    /** Which block shapes the ray tests. */
    public enum class_3960 {
        field_17558 // COLLIDER
    }

    /** Which fluids the ray tests. */
    public enum class_242 {
        field_1348 // NONE
    }
}
