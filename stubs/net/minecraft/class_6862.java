// Stand-in for Minecraft's tag key (class_6862): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_6862<T> {
    final String id;

    class_6862(String id) { this.id = id; }

    @Override
    public String toString() { return "#" + id; }
}
