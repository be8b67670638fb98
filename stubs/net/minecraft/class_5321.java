// Stand-in for Minecraft's registry key (class_5321): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_5321<T> {
    final String registry, id;

    class_5321(String registry, String id) {
        this.registry = registry;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5321<?> k && k.registry.equals(registry) && k.id.equals(id);
    }

    @Override
    public int hashCode() { return registry.hashCode() * 31 + id.hashCode(); }

    @Override
    public String toString() { return registry + ":" + id; }
}
