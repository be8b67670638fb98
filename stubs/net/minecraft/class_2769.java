// Stand-in for Minecraft's block state property (class_2769): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_2769<T extends Comparable<T>> {
    final String name;
    final Class<T> type;

    class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() { return name; }
}
