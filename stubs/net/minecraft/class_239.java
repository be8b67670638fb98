// Stand-in for Minecraft's hit result (class_239): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public class class_239 {
    final class_243 pos;
    private final class_240 type;

    class_239(class_240 type, class_243 pos) {
        this.type = type;
        this.pos = pos;
    }

    public class_240 method_17783() { return type; }

    /**
     * Minecraft also has ENTITY.
     */
    public enum class_240 {
        field_1333, // MISS
        BLOCK
    }
}
