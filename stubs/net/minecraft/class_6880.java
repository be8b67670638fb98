// Stand-in for Minecraft's registry entry (class_6880): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_6880<T> {
    final class_5321<T> key;
    final T value;

    class_6880(class_5321<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public boolean method_40225(class_5321<T> other) { return key.equals(other); }

    @Override
    public String toString() { return "entry(" + key + ")"; }
}
