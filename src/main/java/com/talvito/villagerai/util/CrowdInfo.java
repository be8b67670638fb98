/*
 * Classifies how crowded the space around one class_1646 entity is by counting other class_1646
 * entities within two radii and choosing NONE, CROWDED or SEVERE from those counts. detect does
 * the world query and the classification on each call and keeps no state between calls. The shared
 * NONE constant has zero counts and is also returned when the world's method_8608 check is true.
 */
package com.talvito.villagerai.util;

import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_238;

public record CrowdInfo(CrowdState state, int closeVillagers, int nearbyVillagers) {
    public static final CrowdInfo NONE = new CrowdInfo(CrowdState.NONE, 0, 0);

    private static final double CLOSE_RADIUS = 3.5D;
    private static final double NEARBY_RADIUS = 5.0D;
    private static final int CROWDED_CLOSE_COUNT = 6;
    private static final int SEVERE_NEARBY_COUNT = 14;

    public static CrowdInfo detect(class_1646 villager) {
        if (villager.method_37908().method_8608()) {
            return NONE;
        }

        // The box only narrows the query. The loop below measures each candidate with method_5739,
        // so those distances alone decide the counts.
        class_238 box = villager.method_5829().method_1014(NEARBY_RADIUS);
        List<class_1646> villagers = villager.method_37908().method_8390(
            class_1646.class,
            box,
            candidate -> candidate != villager && candidate.method_5805() && !candidate.method_7325()
        );

        int close = 0;
        int nearby = 0;
        for (class_1646 other : villagers) {
            double distance = villager.method_5739(other);
            if (distance <= NEARBY_RADIUS) {
                nearby++;
            }
            // CLOSE_RADIUS is smaller than NEARBY_RADIUS, so every entity counted here was already
            // counted as nearby, and close never exceeds nearby.
            if (distance <= CLOSE_RADIUS) {
                close++;
            }
        }

        // The nearby count is checked first, so 14 nearby gives SEVERE whatever the close count; 6
        // close with 10 nearby gives CROWDED, and 5 close with 13 nearby gives NONE.
        if (nearby >= SEVERE_NEARBY_COUNT) {
            return new CrowdInfo(CrowdState.SEVERE, close, nearby);
        }
        if (close >= CROWDED_CLOSE_COUNT) {
            return new CrowdInfo(CrowdState.CROWDED, close, nearby);
        }
        return new CrowdInfo(CrowdState.NONE, close, nearby);
    }

    public boolean isCrowded() {
        return this.state != CrowdState.NONE;
    }

    public boolean isSevere() {
        return this.state == CrowdState.SEVERE;
    }

    public enum CrowdState {
        NONE,
        CROWDED,
        SEVERE
    }
}
