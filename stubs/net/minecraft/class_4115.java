// Stand-in for Minecraft's look target (class_4115): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_4115 {
    private final class_2338 pos;

    class_4115(class_2338 pos) { this.pos = pos; }

    public class_2338 method_18989() { return pos; }
}
