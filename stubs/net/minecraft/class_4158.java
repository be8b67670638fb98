// Stand-in for Minecraft's point-of-interest type (class_4158): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_4158 {
    final String id;

    class_4158(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
