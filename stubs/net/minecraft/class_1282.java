// Stand-in for Minecraft's damage source (class_1282): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_1282 {
    final String type;

    class_1282(String type) { this.type = type; }

    @Override
    public String toString() { return type; }
}
