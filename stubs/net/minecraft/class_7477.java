// Stand-in for Minecraft's point-of-interest types (class_7477): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class class_7477 {
    private class_7477() {}

    private static final Map<class_2248, class_6880<class_4158>> BY_BLOCK = new HashMap<>();

    static class_5321<class_4158> key(String id) { return new class_5321<>("point_of_interest_type", id); }

    public static final class_5321<class_4158> field_39291 = key("home");
    public static final class_5321<class_4158> field_39292 = key("meeting");

    static {
        // Only the red bed is registered as home here, whereas Minecraft counts the head half of
        // every bed colour.
        register("home", class_2246.RED_BED);
        register("meeting", class_2246.field_16332);
        register("armorer", class_2246.field_16333);
        register("butcher", class_2246.field_16334);
        register("cartographer", class_2246.field_16336);
        register("cleric", class_2246.field_10333);
        register("farmer", class_2246.field_17563);
        register("fisherman", class_2246.field_16328);
        register("fletcher", class_2246.field_16331);
        register("leatherworker", class_2246.field_10593);
        register("librarian", class_2246.field_16330);
        register("mason", class_2246.field_16335);
        register("shepherd", class_2246.field_10083);
        register("toolsmith", class_2246.field_16329);
        register("weaponsmith", class_2246.field_16337);
    }

    private static void register(String id, class_2248 block) {
        BY_BLOCK.put(block, new class_6880<>(key(id), new class_4158(id, id.equals("meeting") ? 32 : 1)));
    }

    /** Beds (head half only), bells and workstations have a POI type; every other state has none. */
    public static Optional<class_6880<class_4158>> method_43989(class_2680 state) {
        if (state.method_28498(class_2244.field_9967) && state.method_11654(class_2244.field_9967) != class_2742.field_12560) {
            return Optional.empty();
        }
        return Optional.ofNullable(BY_BLOCK.get(state.method_26204()));
    }
}
