// Stand-in for Minecraft's villager data (class_3850): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_3850 {
    private final class_3852 profession;

    class_3850(class_3852 profession) { this.profession = profession; }

    public class_3852 method_16924() { return profession; }
}
