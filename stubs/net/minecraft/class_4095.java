// Stand-in for Minecraft's brain (class_4095): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Memories by type; only registered types can hold a value. */
public final class class_4095<E> {
    private final Set<class_4140<?>> registered;
    private final Map<class_4140<?>, Object> values = new HashMap<>();

    class_4095(Set<class_4140<?>> registered) { this.registered = Set.copyOf(registered); }

    public <U> void method_18878(class_4140<U> type, U value) {
        if (!registered.contains(type)) return;
        if (value == null) values.remove(type);
        else values.put(type, value);
    }

    public void method_18875(class_4140<?> type) { values.remove(type); }

    /** Empty when registered but unset; null when the type is not registered. */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_46873(class_4140<U> type) {
        if (!registered.contains(type)) return null;
        return Optional.ofNullable((U) values.get(type));
    }
}
