// Stand-in for Minecraft's block (class_2248): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_2248 {
    final String name;
    final class_265 shape; // collision shape (of a closed door or trapdoor)
    final boolean fullCube; // solid on every face
    final class_3610 fluid;
    final Set<class_6862<class_2248>> tags = new HashSet<>();
    final Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private class_2680 defaultState;

    class_2248(String name, class_265 shape, boolean fullCube, class_3610 fluid) {
        this.name = name;
        this.shape = shape;
        this.fullCube = fullCube;
        this.fluid = fluid;
    }

    @SafeVarargs
    final class_2248 tags(class_6862<class_2248>... t) {
        tags.addAll(List.of(t));
        return this;
    }

    <T extends Comparable<T>> class_2248 prop(class_2769<T> p, T value) {
        defaults.put(p, value);
        return this;
    }

    public class_2680 getDefaultState() {
        if (defaultState == null) defaultState = new class_2680(this, defaults);
        return defaultState;
    }

    /** Open doors and trapdoors have no collision; everything else keeps the block's shape. */
    class_265 shapeOf(class_2680 state) {
        // Open doors lose all collision here. In Minecraft an open door keeps a thin panel.
        if (state.method_28498(class_2323.field_10945) && state.method_11654(class_2323.field_10945)) return class_265.EMPTY;
        return shape;
    }

    @Override
    public String toString() { return name; }
}
