// Stand-in for Minecraft's point-of-interest storage (class_4153): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** POIs by position, following block placement; one ticket each, held by villager memories. */
public final class class_4153 {
    private final class_1937 world;
    private final Map<class_2338, class_6880<class_4158>> pois = new HashMap<>();

    class_4153(class_1937 world) { this.world = world; }

    void update(class_2338 pos, class_2680 state) {
        Optional<class_6880<class_4158>> type = class_7477.method_43989(state);
        if (type.isPresent()) pois.put(pos, type.get());
        else pois.remove(pos);
    }

    /** Positions held in HOME, JOB_SITE or MEETING_POINT by a loaded, living villager of this world. */
    private Set<class_2338> heldPositions() {
        Set<class_2338> held = new HashSet<>();
        for (class_1297 e : world.getEntities()) {
            if (!(e instanceof class_1646 v) || !v.method_5805()) continue;
            for (class_4140<class_4208> type : java.util.List.of(class_4140.field_18438, class_4140.field_18439, class_4140.field_18440)) {
                v.method_18868().method_46873(type)
                        .filter(g -> g.comp_2207().equals(world.method_27983()))
                        .ifPresent(g -> held.add(g.comp_2208()));
            }
        }
        return held;
    }

    public Optional<class_2338> method_34712(Predicate<class_6880<class_4158>> type, Predicate<class_2338> pos,
                                            class_2338 center, int radius, class_4155 status) {
        Set<class_2338> held = status == class_4155.field_18487 ? heldPositions() : Set.of();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<class_2338, class_6880<class_4158>> e : pois.entrySet()) {
            class_2338 p = e.getKey();
            double d = p.method_10262(center);
            if (d > (double) radius * radius || held.contains(p) || !type.test(e.getValue()) || !pos.test(p)) continue;
            if (best == null || d < bestDist || (d == bestDist && compare(p, best) < 0)) {
                best = p;
                bestDist = d;
            }
        }
        return Optional.ofNullable(best);
    }

    private static int compare(class_2338 a, class_2338 b) {
        if (a.x != b.x) return Integer.compare(a.x, b.x);
        if (a.y != b.y) return Integer.compare(a.y, b.y);
        return Integer.compare(a.z, b.z);
    }

    /** Occupation filter. */
    public enum class_4155 {
        field_18487, // HAS_SPACE: no ticket taken
        field_18489 // ANY
    }
}
