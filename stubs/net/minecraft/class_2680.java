// Stand-in for Minecraft's block state (class_2680): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 b) { return block == b; }

    public boolean method_26164(class_6862<class_2248> tag) { return block.tags.contains(tag); }

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException(block + " has no property " + property);
        return property.type.cast(v);
    }

    public <T extends Comparable<T>> class_2680 with(class_2769<T> property, T value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(block + " has no property " + property);
        Map<class_2769<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new class_2680(block, copy);
    }

    /**
     * World and pos are ignored and the shape comes from the block alone, whereas Minecraft passes
     * them on to the block.
     */
    public class_265 method_26220(class_1937 world, class_2338 pos) { return block.shapeOf(this); }

    public class_3610 method_26227() { return block.fluid; }

    public boolean method_26215() { return block == class_2246.AIR; }

    /** Full cubes are solid on every face; nothing else is. */
    public boolean method_26206(class_1937 world, class_2338 pos, class_2350 side) { return block.fullCube; }

    /** LAND: passable when there is no collision and no fluid. */
    public boolean method_26171(class_10 type) {
        // The type argument is ignored, so the LAND rule also applies to water and air navigation,
        // which Minecraft handles differently.
        return block.shapeOf(this).method_1110() && block.fluid.method_15769();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2680 s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
