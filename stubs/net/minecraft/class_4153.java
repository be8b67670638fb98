// Stand-in for Minecraft's point-of-interest storage (class_4153): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/** POIs by position, following block placement; tickets (32 for a bell, one otherwise) held by villager memories. */
public final class class_4153 {
    private final class_1937 world;
    private final Map<class_2338, class_6880<class_4158>> pois = new HashMap<>();

    class_4153(class_1937 world) { this.world = world; }

    void update(class_2338 pos, class_2680 state) {
        Optional<class_6880<class_4158>> type = class_7477.method_43989(state);
        if (type.isPresent()) pois.put(pos, type.get());
        else pois.remove(pos);
    }

    /** How many loaded, living villagers of this world hold each position in HOME, JOB_SITE or MEETING_POINT. */
    private Map<class_2338, Integer> heldPositions() {
        Map<class_2338, Integer> held = new HashMap<>();
        for (class_1297 e : world.getEntities()) {
            if (!(e instanceof class_1646 v) || !v.method_5805()) continue;
            for (class_4140<class_4208> type : java.util.List.of(class_4140.field_18438, class_4140.field_18439, class_4140.field_18440)) {
                v.method_18868().method_46873(type)
                        .filter(g -> g.comp_2207().equals(world.method_27983()))
                        .ifPresent(g -> held.merge(g.comp_2208(), 1, Integer::sum));
            }
        }
        return held;
    }

    public Optional<class_2338> method_34712(Predicate<class_6880<class_4158>> type, Predicate<class_2338> pos,
                                            class_2338 center, int radius, class_4155 status) {
        // Holders are counted from villager memories on each call; Minecraft instead keeps free
        // tickets on each point, taken and released by reservation.
        Map<class_2338, Integer> held = status == class_4155.field_18487 ? heldPositions() : Map.of();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<class_2338, class_6880<class_4158>> e : pois.entrySet()) {
            class_2338 p = e.getKey();
            double d = p.method_10262(center);
            if (d > (double) radius * radius || held.getOrDefault(p, 0) >= e.getValue().value.tickets || !type.test(e.getValue()) || !pos.test(p)) continue;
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
        field_18487, // HAS_SPACE: fewer holders than the type's tickets
        field_18489 // ANY
    }
}
