// Stand-in for Minecraft's fluid state (class_3610): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_3610 {
    static final class_3610 EMPTY = new class_3610("empty");
    static final class_3610 WATER = new class_3610("water");

    final String fluid;

    private class_3610(String fluid) { this.fluid = fluid; }

    public boolean method_15769() { return this == EMPTY; }

    @Override
    public String toString() { return fluid; }
}
