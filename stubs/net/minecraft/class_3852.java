// Stand-in for Minecraft's villager profession (class_3852): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class class_3852 {
    private static final Map<String, class_3852> BY_NAME = new HashMap<>();

    public static final class_3852 field_17051 = new class_3852("none", null);
    public static final class_3852 field_17052 = new class_3852("armorer", "armorer");
    public static final class_3852 field_17053 = new class_3852("butcher", "butcher");
    public static final class_3852 field_17054 = new class_3852("cartographer", "cartographer");
    public static final class_3852 field_17055 = new class_3852("cleric", "cleric");
    public static final class_3852 field_17056 = new class_3852("farmer", "farmer");
    public static final class_3852 field_17057 = new class_3852("fisherman", "fisherman");
    public static final class_3852 field_17058 = new class_3852("fletcher", "fletcher");
    public static final class_3852 field_17059 = new class_3852("leatherworker", "leatherworker");
    public static final class_3852 field_17060 = new class_3852("librarian", "librarian");
    public static final class_3852 field_17061 = new class_3852("mason", "mason");
    public static final class_3852 field_17062 = new class_3852("nitwit", null);
    public static final class_3852 field_17063 = new class_3852("shepherd", "shepherd");
    public static final class_3852 field_17064 = new class_3852("toolsmith", "toolsmith");
    public static final class_3852 field_17065 = new class_3852("weaponsmith", "weaponsmith");

    final String name;
    private final Predicate<class_6880<class_4158>> workstation;

    private class_3852(String name, String poiId) {
        this.name = name;
        class_5321<class_4158> key = poiId == null ? null : class_7477.key(poiId);
        this.workstation = entry -> key != null && entry.method_40225(key);
        BY_NAME.put(name, this);
    }

    static class_3852 byName(String name) { return BY_NAME.getOrDefault(name, field_17051); }

    public Predicate<class_6880<class_4158>> comp_819() { return workstation; }

    /**
     * This returns the same predicate as comp_819, so the none profession acquires no workstation
     * here, whereas in Minecraft an unemployed villager's acquirable predicate matches any job
     * site.
     */
    public Predicate<class_6880<class_4158>> comp_820() { return workstation; }

    @Override
    public String toString() { return name; }
}
