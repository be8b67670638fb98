// Stand-in for Minecraft's block constants (class_2246): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}

    private static class_2248 full(String name) {
        return new class_2248(name, class_265.FULL, true, class_3610.EMPTY);
    }

    private static class_2248 partial(String name, class_238... boxes) {
        return new class_2248(name, new class_265(boxes), false, class_3610.EMPTY);
    }

    private static class_2248 open(String name, class_3610 fluid) {
        return new class_2248(name, class_265.EMPTY, false, fluid);
    }

    public static final class_2248 AIR = open("air", class_3610.EMPTY);
    public static final class_2248 WATER = open("water", class_3610.WATER);
    public static final class_2248 STONE = full("stone");
    public static final class_2248 GRASS_BLOCK = full("grass_block");
    public static final class_2248 OAK_PLANKS = full("oak_planks");
    public static final class_2248 OAK_DOOR = new class_2323("oak_door", true);
    public static final class_2248 IRON_DOOR = new class_2323("iron_door", false);
    public static final class_2248 RED_BED = new class_2244("red_bed");

    public static final class_2248 field_16332 = partial("bell", new class_238(0.25, 0, 0.25, 0.75, 1, 0.75));
    public static final class_2248 field_16333 = full("blast_furnace");
    public static final class_2248 field_16334 = full("smoker");
    public static final class_2248 field_16336 = full("cartography_table");
    public static final class_2248 field_10333 = partial("brewing_stand", new class_238(0, 0, 0, 1, 0.125, 1),
            new class_238(0.4375, 0.125, 0.4375, 0.5625, 0.875, 0.5625));
    /**
     * A full cube here; Minecraft's composter is hollow.
     */
    public static final class_2248 field_17563 = full("composter");
    public static final class_2248 field_16328 = full("barrel");
    public static final class_2248 field_16331 = full("fletching_table");
    /**
     * A full cube here; Minecraft's cauldron is hollow inside its walls.
     */
    public static final class_2248 field_10593 = full("cauldron");
    public static final class_2248 field_16330 = partial("lectern", new class_238(0, 0, 0, 1, 0.125, 1),
            new class_238(0.25, 0.125, 0.25, 0.75, 0.875, 0.75));
    public static final class_2248 field_16335 = partial("stonecutter", new class_238(0, 0, 0, 1, 0.5625, 1));
    public static final class_2248 field_10083 = full("loom");
    public static final class_2248 field_16329 = full("smithing_table");
    /**
     * One fixed box here; Minecraft's grindstone shape follows its facing and mounting.
     */
    public static final class_2248 field_16337 = partial("grindstone", new class_238(0.125, 0.25, 0.125, 0.875, 1, 0.875));
}
