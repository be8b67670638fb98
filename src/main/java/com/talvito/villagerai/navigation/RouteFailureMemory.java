/*
 * Remembers up to 12 recent route failures. Each entry records where the villager stood, the
 * target, the dominant axis from villager to target, the side of the target it came from, the
 * tick, a weight and a reason. Entries expire 900 ticks after recording; tick prunes them every 20
 * ticks of the villager's counter, and both penalty methods also prune while they iterate.
 * getPenalty and getAccessPenalty score a candidate position against failures whose target is near
 * the queried target, scaled by freshness and weight, so more recent and heavier failures push the
 * candidate further away from the failed approach. The count methods summarize the stored failures
 * for a target.
 */
package com.talvito.villagerai.navigation;

import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

public class RouteFailureMemory {
    /**
     * When this limit is passed, the oldest entries are removed from the front of the deque.
     */
    private static final int MAX_FAILURES = 12;
    private static final int FAILURE_TTL_TICKS = 900;
    /**
     * Two targets within this distance are treated as the same target by every matching check
     * below.
     */
    private static final double SAME_TARGET_DISTANCE = 8.0D;

    private final Deque<FailureEntry> failures = new ArrayDeque<>();

    public void tick(class_1646 villager) {
        // Pruning only runs when the villager's counter is a multiple of 20.
        if (failures.isEmpty() || villager.field_6012 % 20 != 0) {
            return;
        }
        int age = villager.field_6012;
        failures.removeIf(entry -> age - entry.tickRecorded > FAILURE_TTL_TICKS);
    }

    public void recordFailure(class_1646 villager, class_2338 target, int recoveryLevel) {
        recordFailure(villager, target, recoveryLevel, "route stall");
    }

    public void recordFailure(class_1646 villager, class_2338 target, int recoveryLevel, String reason) {
        if (target == null) {
            return;
        }

        class_2338 origin = villager.method_24515();
        class_2350 direction = getApproachDirection(origin, target);
        class_2350 targetSide = getApproachDirection(target, origin);
        // A recovery level of zero or less still gives a weight of 1.
        int weight = Math.max(1, recoveryLevel);
        // Within 20 ticks, a failure for the same target area and side from an origin within 2.5
        // of a stored one is dropped, so a villager stuck in one spot does not fill the memory.
        if (hasRecentDuplicate(villager, origin, target, targetSide)) {
            return;
        }
        failures.addLast(new FailureEntry(origin, target, direction, targetSide, villager.field_6012, weight, reason));
        VillagerDiagnostics.debug(villager, "Route failure recorded: target=" + target
            + " approach=" + direction
            + " side=" + targetSide
            + " weight=" + weight
            + " reason=" + reason);
        while (failures.size() > MAX_FAILURES) {
            failures.removeFirst();
        }
    }

    /**
     * Example: an entry 450 ticks old with weight 2 has freshness 0.5, giving a scale of 1.0. A
     * candidate that matches both the approach axis and the target side adds 70+55=125, and being
     * near the origin and near the line adds up to 210. Entries for other targets add nothing but
     * are still pruned.
     */
    public double getPenalty(class_1646 villager, class_2338 candidate, class_2338 target) {
        if (target == null || candidate == null || failures.isEmpty()) {
            return 0.0D;
        }

        double penalty = 0.0D;
        int age = villager.field_6012;
        for (Iterator<FailureEntry> iterator = failures.iterator(); iterator.hasNext();) {
            FailureEntry entry = iterator.next();
            int ticksSinceFailure = age - entry.tickRecorded;
            if (ticksSinceFailure > FAILURE_TTL_TICKS) {
                iterator.remove();
                continue;
            }

            // Freshness falls linearly from 1 just after recording to 0 at 900 ticks.
            double freshness = 1.0D - (ticksSinceFailure / (double) FAILURE_TTL_TICKS);
            double weight = freshness * entry.recoveryWeight;
            boolean sameTarget = entry.target.method_19771(target, SAME_TARGET_DISTANCE);
            boolean nearFailureOrigin = candidate.method_19771(entry.origin, 3.0D);
            // Compares the axis from the failed origin to the candidate with the axis the failed
            // attempt took toward its target.
            class_2350 candidateDirection = getApproachDirection(entry.origin, candidate);
            // The side of the queried target on which the candidate lies, compared with the side
            // the failed approach came from.
            class_2350 candidateSide = getApproachDirection(target, candidate);

            if (sameTarget && candidateDirection == entry.direction) {
                penalty += 70.0D * weight;
            }
            if (sameTarget && candidateSide == entry.targetSide) {
                penalty += 55.0D * weight;
            }
            if (sameTarget && nearFailureOrigin) {
                penalty += 35.0D * weight;
            }
            if (sameTarget && isNearLine(entry.origin, entry.target, candidate)) {
                penalty += 50.0D * weight;
            }
        }
        return penalty;
    }

    public double getAccessPenalty(class_1646 villager, class_2338 candidate, class_2338 target) {
        if (target == null || candidate == null || failures.isEmpty()) {
            return 0.0D;
        }

        double penalty = 0.0D;
        int age = villager.field_6012;
        // The candidate's side does not depend on the entry, so it is computed once. Here the side
        // match carries the largest weight (85). Example: a fresh entry of weight 1 with a
        // candidate on the same side and within 3 of the origin scores 130.
        class_2350 candidateSide = getApproachDirection(target, candidate);
        for (Iterator<FailureEntry> iterator = failures.iterator(); iterator.hasNext();) {
            FailureEntry entry = iterator.next();
            int ticksSinceFailure = age - entry.tickRecorded;
            if (ticksSinceFailure > FAILURE_TTL_TICKS) {
                iterator.remove();
                continue;
            }
            if (!entry.target.method_19771(target, SAME_TARGET_DISTANCE)) {
                continue;
            }

            double freshness = 1.0D - (ticksSinceFailure / (double) FAILURE_TTL_TICKS);
            double weight = freshness * entry.recoveryWeight;
            if (candidateSide == entry.targetSide) {
                penalty += 85.0D * weight;
            }
            if (candidate.method_19771(entry.origin, 3.0D)) {
                penalty += 45.0D * weight;
            }
            if (isNearLine(entry.origin, entry.target, candidate)) {
                penalty += 40.0D * weight;
            }
        }
        return penalty;
    }

    /**
     * Checks no ages, so entries past 900 ticks still count until tick or a penalty method prunes
     * them; the same holds for the two counts below.
     */
    public boolean hasFailuresFor(class_2338 target) {
        if (target == null) {
            return false;
        }
        for (FailureEntry entry : failures) {
            if (entry.target.method_19771(target, SAME_TARGET_DISTANCE)) {
                return true;
            }
        }
        return false;
    }

    public int getFailureCountFor(class_2338 target) {
        if (target == null) {
            return 0;
        }
        int count = 0;
        for (FailureEntry entry : failures) {
            if (entry.target.method_19771(target, SAME_TARGET_DISTANCE)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts one per distinct target side among the failures for this target.
     */
    public int getDistinctApproachCountFor(class_2338 target) {
        if (target == null) {
            return 0;
        }
        EnumSet<class_2350> approaches = EnumSet.noneOf(class_2350.class);
        for (FailureEntry entry : failures) {
            if (!entry.target.method_19771(target, SAME_TARGET_DISTANCE)) {
                continue;
            }
            approaches.add(entry.targetSide);
        }
        return approaches.size();
    }

    private boolean hasRecentDuplicate(class_1646 villager, class_2338 origin, class_2338 target, class_2350 targetSide) {
        int age = villager.field_6012;
        for (FailureEntry entry : failures) {
            if (age - entry.tickRecorded > 20) {
                continue;
            }
            if (entry.target.method_19771(target, SAME_TARGET_DISTANCE)
                && entry.targetSide == targetSide
                && entry.origin.method_19771(origin, 2.5D)) {
                return true;
            }
        }
        return false;
    }

    // Dominant axis of the offset from one position to another.
    static class_2350 getApproachDirection(class_2338 from, class_2338 to) {
        // The second coordinate difference wins only when it is strictly larger than both others,
        // and a tie between the first and third goes to the first. Example: an offset of (3,0,3)
        // picks the first-axis constant for dx>=0, which is also the result when both positions
        // are equal.
        int dx = to.method_10263() - from.method_10263();
        int dy = to.method_10264() - from.method_10264();
        int dz = to.method_10260() - from.method_10260();

        if (Math.abs(dy) > Math.max(Math.abs(dx), Math.abs(dz))) {
            return dy >= 0 ? class_2350.field_11036 : class_2350.field_11033;
        }
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        return dz >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    /**
     * Projects the candidate's block center onto the segment between the start and end block
     * centers, and returns true only when the projection falls inside the segment and the
     * candidate lies within 2 blocks of it (squared distance of 4 or less).
     */
    private static boolean isNearLine(class_2338 start, class_2338 end, class_2338 candidate) {
        double sx = start.method_10263() + 0.5D;
        double sy = start.method_10264() + 0.5D;
        double sz = start.method_10260() + 0.5D;
        double ex = end.method_10263() + 0.5D;
        double ey = end.method_10264() + 0.5D;
        double ez = end.method_10260() + 0.5D;
        double cx = candidate.method_10263() + 0.5D;
        double cy = candidate.method_10264() + 0.5D;
        double cz = candidate.method_10260() + 0.5D;

        double vx = ex - sx;
        double vy = ey - sy;
        double vz = ez - sz;
        double lengthSquared = vx * vx + vy * vy + vz * vz;
        // When start and end are the same block the segment has no length, so a plain proximity
        // check against the start is used instead.
        if (lengthSquared < 0.0001D) {
            return candidate.method_19771(start, 2.0D);
        }

        // Example: from (0,0,0) to (10,0,0), the candidate (5,1,0) gives t=0.5 and a squared
        // distance of 1, so it is near the line, while (12,0,0) gives t=1.2 and is rejected.
        double t = ((cx - sx) * vx + (cy - sy) * vy + (cz - sz) * vz) / lengthSquared;
        if (t < 0.0D || t > 1.0D) {
            return false;
        }

        double px = sx + t * vx;
        double py = sy + t * vy;
        double pz = sz + t * vz;
        double distanceSquared = (cx - px) * (cx - px) + (cy - py) * (cy - py) + (cz - pz) * (cz - pz);
        return distanceSquared <= 4.0D;
    }

    /**
     * An immutable entry; the reason is stored here but only appears in the debug log when the
     * failure is recorded.
     */
    private record FailureEntry(class_2338 origin, class_2338 target, class_2350 direction, class_2350 targetSide,
                                int tickRecorded, int recoveryWeight, String reason) {
    }
}
