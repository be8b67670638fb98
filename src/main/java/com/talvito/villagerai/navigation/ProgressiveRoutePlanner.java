/*
 * Chooses intermediate stopping positions for a villager whose route to a target is stuck, using
 * three planners: forward waypoints, approach spots around the target, and vertical escape spots
 * that lead away from the target horizontally. Each planner scans a box of positions and drops any
 * that fail the standability and shape filters. It scores the rest, where lower is better, then
 * sorts them in ascending order and passes them to findReachableCandidate, which path-checks them
 * in that order. Before scoring, each call builds a ConnectorIndex of nearby connector and door
 * blocks, which gives bonuses to candidates near them. If the governor refuses a path check,
 * pendingSearches keeps the candidate index for each search kind, so a later call with the same
 * target can resume from that point.
 */
package com.talvito.villagerai.navigation;

import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10;
import net.minecraft.class_11;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3481;

public class ProgressiveRoutePlanner {
    /**
     * A drop of more than this many blocks beside a candidate makes getDropRiskPenalty add a
     * penalty.
     */
    private static final int MAX_DROP_DEPTH = 2;
    private static final int CONNECTOR_SCAN_RADIUS = 3;
    private static final double MIN_DIRECT_PROGRESS = 1.0;
    /**
     * allowedConnectorBacktrack selects one of these three limits by recoveryLevel: 0.5 for levels
     * up to 1, 2.0 for level 2, and 6.0 for level 3 and above.
     */
    private static final double MAX_EARLY_CONNECTOR_BACKTRACK = 0.50D;
    private static final double MAX_MID_CONNECTOR_BACKTRACK = 2.0D;
    private static final double MAX_LATE_CONNECTOR_BACKTRACK = 6.0D;
    /**
     * findReachableApproach uses a scan radius of 2 at recovery levels 0 and 1, 3 at level 2, and
     * 4 at level 3 and above.
     */
    private static final int APPROACH_SCAN_BASE_RADIUS = 2;
    private static final int APPROACH_SCAN_MAX_RADIUS = 4;
    /**
     * Approach candidates must lie in this distance band around the target, which also excludes
     * the target position itself.
     */
    private static final double MIN_APPROACH_TARGET_DISTANCE = 1.0D;
    private static final double MAX_APPROACH_TARGET_DISTANCE = 3.25D;

    private static final int VERTICAL_ESCAPE_RADIUS = 10;
    private static final int VERTICAL_ESCAPE_VERTICAL_RANGE = 4;
    private static final double MIN_VERTICAL_ESCAPE_DISTANCE = 2.0D;

    /**
     * collectConnectors caps its box at these sizes whatever radius is requested. For example, a
     * waypoint scan at recovery 3 asks for 17+3=20 horizontally and 9 vertically, and the box is
     * cut to 16 and 8.
     */
    private static final int MAX_CONNECTOR_INDEX_RADIUS = 16;
    private static final int MAX_CONNECTOR_INDEX_VERTICAL_RADIUS = 8;
    /**
     * This is counted in the villager's field_6012 value. A pending search older than this is
     * discarded and started again.
     */
    private static final int PENDING_SEARCH_RESET_TICKS = 100;

    /**
     * Each search kind has at most one in-progress search. Entries are keyed only by kind, so
     * preparePendingSearch checks target, origin and age before it reuses one.
     */
    private final EnumMap<SearchKind, PendingSearch> pendingSearches = new EnumMap<>(SearchKind.class);

    /**
     * These convenience overloads pass null for topology memory and governor. Both are optional
     * further down.
     */
    public Optional<class_2338> findWaypoint(class_1646 villager, class_2338 target, RouteFailureMemory failures, int recoveryLevel) {
        return findWaypoint(villager, target, failures, recoveryLevel, null);
    }

    public Optional<class_2338> findWaypoint(
            class_1646 villager,
            class_2338 target,
            RouteFailureMemory failures,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory
    ) {
        return findWaypoint(villager, target, failures, recoveryLevel, topologyMemory, null);
    }

    public Optional<class_2338> findWaypoint(
            class_1646 villager,
            class_2338 target,
            RouteFailureMemory failures,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory,
            VillagerPerformanceGovernor governor
    ) {
        // A null target returns before any scan runs and leaves pending searches untouched.
        if (target == null) {
            return Optional.empty();
        }

        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        // The search box grows with recoveryLevel. Level 0 gives 8 horizontal and 4 vertical;
        // level 4 gives 20 and 8. The caps of 20 and 10 are reached at levels 4 and 6.
        int horizontalRange = Math.min(20, 8 + recoveryLevel * 3);
        int verticalRange = Math.min(10, 4 + recoveryLevel);
        double originToTarget = distance(origin, target);
        // The connector box is 3 blocks wider and 2 blocks taller than the candidate box, matching
        // the reach of hasNearby, so candidates at the edge still find connectors, unless the
        // MAX_CONNECTOR_INDEX caps cut the box.
        ConnectorIndex connectorIndex = collectConnectors(world, origin, horizontalRange + CONNECTOR_SCAN_RADIUS, verticalRange + 2);
        List<ScoredCandidate> candidates = new ArrayList<>();

        for (class_2338 mutableCandidate : class_2338.method_25996(origin, horizontalRange, verticalRange, horizontalRange)) {
            // The iterated value is named mutable, so method_10062 produces the position that is
            // kept in candidates.
            class_2338 candidate = mutableCandidate.method_10062();
            // Positions within 2.0 of the origin by method_19771 are skipped.
            if (candidate.method_19771(origin, 2.0D)) {
                continue;
            }
            if (!isStandable(world, candidate) || isCrampedConnectorStop(world, candidate)) {
                continue;
            }
            // The shape filter runs before scoring so that scoring, which reads blocks for drop
            // and wall checks, runs only on plausible candidates.
            if (!hasUsefulRouteShape(origin, target, candidate, recoveryLevel, originToTarget, connectorIndex)) {
                continue;
            }

            double score = scoreCandidate(villager, origin, target, candidate, failures, recoveryLevel, topologyMemory, connectorIndex);
            candidates.add(new ScoredCandidate(candidate, score));

            // Keep only the best few candidates while scanning to bound memory and sorting cost
            if (candidates.size() > 16) {
                // When the list reaches 17 entries it is sorted and cut to the best 8, so its size
                // stays between 8 and 16. Candidates pruned here cannot come back later in the
                // scan.
                candidates.sort(Comparator.comparingDouble(ScoredCandidate::score));
                candidates = new ArrayList<>(candidates.subList(0, 8));
            }
        }

        // Entries added after the last prune are unsorted, so a final ascending sort is needed
        // before reachability is tested in score order.
        candidates.sort(Comparator.comparingDouble(ScoredCandidate::score));
        return findReachableCandidate(villager, target, origin, candidates, governor, SearchKind.WAYPOINT, "Waypoint planner");
    }

    public Optional<class_2338> findReachableApproach(class_1646 villager, class_2338 target, int recoveryLevel) {
        return findReachableApproach(villager, target, recoveryLevel, null);
    }

    public Optional<class_2338> findReachableApproach(
            class_1646 villager,
            class_2338 target,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory
    ) {
        return findReachableApproach(villager, target, recoveryLevel, topologyMemory, null, null);
    }

    /**
     * This overload passes null failures, so access penalties are skipped.
     */
    public Optional<class_2338> findReachableApproach(
            class_1646 villager,
            class_2338 target,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory,
            VillagerPerformanceGovernor governor
    ) {
        return findReachableApproach(villager, target, recoveryLevel, topologyMemory, null, governor);
    }

    public Optional<class_2338> findReachableApproach(
            class_1646 villager,
            class_2338 target,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory,
            RouteFailureMemory failures,
            VillagerPerformanceGovernor governor
    ) {
        // A villager whose method_5942 returns null cannot be path-checked, so the call returns
        // empty at once.
        if (target == null || villager.method_5942() == null) {
            return Optional.empty();
        }

        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        int scanRadius = Math.min(APPROACH_SCAN_MAX_RADIUS, APPROACH_SCAN_BASE_RADIUS + Math.max(0, recoveryLevel - 1));
        // The connector index is centred on the target, not the origin, because every candidate
        // here lies near the target.
        ConnectorIndex connectorIndex = collectConnectors(world, target, scanRadius + CONNECTOR_SCAN_RADIUS, 4);
        List<ScoredCandidate> candidates = new ArrayList<>();

        for (class_2338 mutableCandidate : class_2338.method_25996(target, scanRadius, 2, scanRadius)) {
            class_2338 candidate = mutableCandidate.method_10062();
            // Candidates within 1.25 of where the villager already stands are skipped.
            if (candidate.method_19771(origin, 1.25D)) {
                continue;
            }

            // Distance is Euclidean on block coordinates. For example, 3 east and 1 up gives
            // sqrt(10)=3.16, which is kept, while 3 east, 1 north and 1 up gives sqrt(11)=3.32,
            // which is rejected.
            double targetDistance = distance(candidate, target);
            if (targetDistance < MIN_APPROACH_TARGET_DISTANCE || targetDistance > MAX_APPROACH_TARGET_DISTANCE) {
                continue;
            }
            if (!isStandable(world, candidate) || isCrampedConnectorStop(world, candidate)) {
                continue;
            }

            double dropRisk = getDropRiskPenalty(world, candidate);
            // The threshold is 80. One open side with a 5-block drop gives 40+3*15=85, and two
            // open sides that each drop more than 2 give at least 80, so either case rejects the
            // candidate.
            if (dropRisk >= 80.0D) {
                continue;
            }

            // Distance to the target weighs 1.5 per block against 0.4 from the origin, so nearness
            // to the target dominates. A spot 10 from the villager and 2 from the target starts at
            // 4+3=7 before penalties.
            double score = distance(origin, candidate) * 0.4D
                    + targetDistance * 1.5D
                    + dropRisk
                    + getApproachObstructionPenalty(world, candidate, target)
                    + (failures == null ? 0.0D : failures.getAccessPenalty(villager, candidate, target))
                    + getTopologyScore(topologyMemory, candidate, target);
            // A nearby vertical connector lowers the score by 8.
            if (connectorIndex.hasVerticalConnectorNear(candidate)) {
                score -= 8.0D;
            }
            candidates.add(new ScoredCandidate(candidate, score));
        }

        candidates.sort(Comparator.comparingDouble(ScoredCandidate::score));
        return findReachableCandidate(villager, target, origin, candidates, governor, SearchKind.APPROACH, "Approach planner");
    }

    public Optional<class_2338> findVerticalEscapeWaypoint(
            class_1646 villager,
            class_2338 target,
            RouteFailureMemory failures,
            VillageTopologyMemory topologyMemory,
            VillagerPerformanceGovernor governor
    ) {
        if (target == null || villager.method_5942() == null) {
            return Optional.empty();
        }

        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        double originHorizontalToTarget = horizontalDistance(origin, target);
        // This box reaches 13 horizontally, which is under the index cap, and 6 vertically.
        ConnectorIndex connectorIndex = collectConnectors(world, origin, VERTICAL_ESCAPE_RADIUS + CONNECTOR_SCAN_RADIUS, VERTICAL_ESCAPE_VERTICAL_RANGE + 2);
        List<ScoredCandidate> candidates = new ArrayList<>();

        for (class_2338 mutableCandidate : class_2338.method_25996(
                origin,
                VERTICAL_ESCAPE_RADIUS,
                VERTICAL_ESCAPE_VERTICAL_RANGE,
                VERTICAL_ESCAPE_RADIUS
        )) {
            class_2338 candidate = mutableCandidate.method_10062();
            double distanceFromOrigin = distance(origin, candidate);
            if (distanceFromOrigin < MIN_VERTICAL_ESCAPE_DISTANCE) {
                continue;
            }
            // A candidate must end up at least 1.5 blocks farther from the target horizontally
            // than the origin, and always more than 3. For example, with the origin 4 blocks out,
            // candidates must be beyond 5.5.
            if (horizontalDistance(candidate, target) <= Math.max(3.0D, originHorizontalToTarget + 1.5D)) {
                continue;
            }
            if (!isStandable(world, candidate) || isCrampedConnectorStop(world, candidate)) {
                continue;
            }

            double dropRisk = getDropRiskPenalty(world, candidate);
            if (dropRisk >= 80.0D) {
                continue;
            }

            // Each block of height change costs 1.5, so flat escapes are preferred. This planner
            // uses the general failure penalty rather than the access penalty used by the approach
            // planner.
            double score = distanceFromOrigin * 0.7D
                    + Math.abs(candidate.method_10264() - origin.method_10264()) * 1.5D
                    + dropRisk
                    + getTopologyScore(topologyMemory, candidate, target)
                    + (failures == null ? 0.0D : failures.getPenalty(villager, candidate, target));
            // Connectors lower the score by 25 and doors by 15. The door check allows only 1 block
            // of vertical offset.
            if (connectorIndex.hasVerticalConnectorNear(candidate)) {
                score -= 25.0D;
            }
            if (connectorIndex.hasDoorNear(candidate)) {
                score -= 15.0D;
            }

            candidates.add(new ScoredCandidate(candidate, score));
            // This is the same bounded pruning as the waypoint scan, but it keeps 12 once the list
            // passes 24.
            if (candidates.size() > 24) {
                candidates.sort(Comparator.comparingDouble(ScoredCandidate::score));
                candidates = new ArrayList<>(candidates.subList(0, 12));
            }
        }

        candidates.sort(Comparator.comparingDouble(ScoredCandidate::score));
        return findReachableCandidate(villager, target, origin, candidates, governor, SearchKind.VERTICAL_ESCAPE, "Vertical escape planner");
    }

    /**
     * Combines distances, line deviation, connector and progress adjustments, and hazard and
     * memory penalties into one score. For example, with origin (0,64,0), target (10,64,0) and
     * candidate (4,64,1), the base is 0.45*4.12 + 0.75*6.08 + 2.5*1.0 = 8.91. The progress of 3.92
     * then subtracts 5.88, giving 3.03 before penalties.
     */
    private double scoreCandidate(
            class_1646 villager,
            class_2338 origin,
            class_2338 target,
            class_2338 candidate,
            RouteFailureMemory failures,
            int recoveryLevel,
            VillageTopologyMemory topologyMemory,
            ConnectorIndex connectorIndex
    ) {
        class_1937 world = villager.method_37908();
        double distanceFromVillager = distance(origin, candidate);
        double distanceToTarget = distance(candidate, target);
        double lateralOffset = horizontalDistanceFromLine(origin, target, candidate);
        double progress = distance(origin, target) - distanceToTarget;
        double score = distanceFromVillager * 0.45D + distanceToTarget * 0.75D + lateralOffset * 2.5D;
        double horizontalProgress = horizontalProgress(origin, target, candidate);
        int targetVerticalDelta = Math.abs(target.method_10264() - origin.method_10264());
        int verticalProgress = verticalProgress(origin, target, candidate);
        boolean hasVerticalConnector = connectorIndex.hasVerticalConnectorNear(candidate);
        boolean failedForTarget = failures != null && failures.hasFailuresFor(target);

        if (hasVerticalConnector) {
            // Once the target has recorded failures, the connector bonus rises from 15 to 35,
            // steering retries toward vertical routes.
            score -= failedForTarget ? 35.0D : 15.0D;

            // When the target is 2 or more blocks higher or lower, a connector candidate that
            // closes that gap gets a further 25 off. One that does not close it gets only 8 off.
            if (targetVerticalDelta >= 2 && verticalProgress > 0) {
                score -= 25.0D;
            } else if (targetVerticalDelta >= 2) {
                score -= 8.0D;
            }

            // A connector candidate that moves horizontally backward without vertical gain is
            // penalised. For example, a horizontal progress of -2 adds 35+16=51.
            if (horizontalProgress < -0.25D && verticalProgress <= 0) {
                score += 35.0D + Math.abs(horizontalProgress) * 8.0D;
            }
        } else if (failedForTarget && targetVerticalDelta >= 2) {
            // When the target is at a different height and routes to it have failed, a candidate
            // with no connector costs 20 more.
            score += 20.0D;
        }

        if (progress >= MIN_DIRECT_PROGRESS) {
            // The progress bonus is capped at 20, which is reached once progress hits 13.33
            // blocks.
            score -= Math.min(20.0D, progress * 1.5D);
        } else if (!hasVerticalConnector) {
            // A candidate with no real progress is kept but costs 45 more, unless a connector
            // might justify the detour.
            score += 45.0D;
        }

        score += getDropRiskPenalty(world, candidate);
        score += getWallFacingPenalty(world, candidate, target);

        if (failures != null) {
            score += failures.getPenalty(villager, candidate, target);
        }
        score += getTopologyScore(topologyMemory, candidate, target);

        // From recovery level 3 on, connectors get another 15 off, on top of the earlier bonuses.
        if (recoveryLevel >= 3 && hasVerticalConnector) {
            score -= 15.0D;
        }

        return score;
    }

    /**
     * A null topology memory contributes 0, so scoring works without it.
     */
    private static double getTopologyScore(VillageTopologyMemory topologyMemory, class_2338 candidate, class_2338 target) {
        return topologyMemory == null ? 0.0D : topologyMemory.scoreCandidate(candidate, target);
    }

    /**
     * Accepts a candidate by any one of three rules. The first is direct progress of at least 1
     * block. The second is a connector used to climb or descend toward a target at least 2 blocks
     * off in height. The third is a connector close to the straight line with only slight
     * backtracking.
     */
    private static boolean hasUsefulRouteShape(
            class_2338 origin,
            class_2338 target,
            class_2338 candidate,
            int recoveryLevel,
            double originToTarget,
            ConnectorIndex connectorIndex
    ) {
        double candidateToTarget = distance(candidate, target);
        double progress = originToTarget - candidateToTarget;
        double lateralOffset = horizontalDistanceFromLine(origin, target, candidate);
        boolean hasVerticalConnector = connectorIndex.hasVerticalConnectorNear(candidate);
        int verticalDelta = Math.abs(target.method_10264() - origin.method_10264());
        double allowedBacktrack = allowedConnectorBacktrack(recoveryLevel);
        double horizontalProgress = horizontalProgress(origin, target, candidate);
        int verticalProgress = verticalProgress(origin, target, candidate);

        // The allowed lateral offset grows with recovery: 8 at level 0 and 14 at level 3.
        if (progress >= MIN_DIRECT_PROGRESS && lateralOffset <= 8.0D + recoveryLevel * 2.0D) {
            return true;
        }

        // Total distance may worsen by at most allowedBacktrack. Horizontal backtracking beyond
        // that is accepted only when the candidate also closes vertical distance.
        if (hasVerticalConnector
                && verticalDelta >= 2
                && progress >= -allowedBacktrack
                && (horizontalProgress >= -allowedBacktrack || verticalProgress > 0)) {
            return true;
        }

        // The fallback uses min(2.0, allowed), so backtracking never goes past 2 here, even at
        // high recovery. It also allows at most 1 block of horizontal regress.
        return hasVerticalConnector
                && lateralOffset <= 6.0D
                && progress >= -Math.min(2.0D, allowedBacktrack)
                && horizontalProgress >= -1.0D;
    }

    /**
     * The feet position and the position given by method_10084 must both be body-passable. The
     * floor given by method_10074 must not carry an isUnsafeSupport tag and must pass isSafeFloor.
     */
    private static boolean isStandable(class_1937 world, class_2338 feetPos) {
        if (!isBodyPassable(world, feetPos) || !isBodyPassable(world, feetPos.method_10084())) {
            return false;
        }

        class_2338 floorPos = feetPos.method_10074();
        class_2680 floor = world.method_8320(floorPos);
        // Unsafe-support tags are checked before isSafeFloor, so these floors are rejected even
        // when their shape would count as safe.
        if (isUnsafeSupport(floor)) {
            return false;
        }

        return isSafeFloor(world, floorPos);
    }

    private static boolean isBodyPassable(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        // All three checks must hold: an empty collision shape, the fluid-state test method_15769,
        // and method_26171 with class_10.field_50.
        return state.method_26220(world, pos).method_1110() && state.method_26227().method_15769() && state.method_26171(class_10.field_50);
    }

    /**
     * Rejects floors for which method_26215 holds or that fail the fluid test. It then accepts any
     * one of four things: support on the field_11036 face, either of the two connector tags, or a
     * non-empty collision shape. Connector blocks therefore count as floor even without a full
     * face.
     */
    private static boolean isSafeFloor(class_1937 world, class_2338 floorPos) {
        class_2680 floor = world.method_8320(floorPos);
        return !floor.method_26215()
                && floor.method_26227().method_15769()
                && (
                floor.method_26206(world, floorPos, class_2350.field_11036)
                        || floor.method_26164(class_3481.field_15459)
                        || floor.method_26164(class_3481.field_15469)
                        || !floor.method_26220(world, floorPos).method_1110()
        );
    }

    private static boolean isUnsafeSupport(class_2680 state) {
        return state.method_26164(class_3481.field_16584) || state.method_26164(class_3481.field_15504) || state.method_26164(class_3481.field_15487);
    }

    /**
     * Applies only when the floor carries one of the two connector tags. It counts neighbouring
     * directions in which a villager could stand, so a connector in a shaft with a single opening
     * gives 1 exit and is rejected.
     */
    private static boolean isCrampedConnectorStop(class_1937 world, class_2338 feetPos) {
        class_2680 floor = world.method_8320(feetPos.method_10074());
        if (!floor.method_26164(class_3481.field_15459) && !floor.method_26164(class_3481.field_15469)) {
            return false;
        }

        int openExits = 0;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 adjacent = feetPos.method_10093(direction);
            if (isBodyPassable(world, adjacent) && isBodyPassable(world, adjacent.method_10084()) && isSafeFloor(world, adjacent.method_10074())) {
                openExits++;
            }
        }

        return openExits < 2;
    }

    /**
     * Makes a single pass over the capped box. A block tagged field_52288 goes into both lists, so
     * it counts as both a connector and a door.
     */
    private static ConnectorIndex collectConnectors(class_1937 world, class_2338 center, int horizontalRadius, int verticalRadius) {
        List<class_2338> verticalConnectors = new ArrayList<>();
        List<class_2338> doors = new ArrayList<>();
        int boundedHorizontal = Math.min(horizontalRadius, MAX_CONNECTOR_INDEX_RADIUS);
        int boundedVertical = Math.min(verticalRadius, MAX_CONNECTOR_INDEX_VERTICAL_RADIUS);

        for (class_2338 mutablePos : class_2338.method_25996(center, boundedHorizontal, boundedVertical, boundedHorizontal)) {
            class_2338 pos = mutablePos.method_10062();
            class_2680 state = world.method_8320(pos);
            if (state.method_26164(class_3481.field_15459)
                    || state.method_26164(class_3481.field_15469)
                    || state.method_26164(class_3481.field_22414)
                    || state.method_26164(class_3481.field_52288)) {
                verticalConnectors.add(pos);
            }
            if (state.method_26164(class_3481.field_15495) || state.method_26164(class_3481.field_52288)) {
                doors.add(pos);
            }
        }

        return new ConnectorIndex(verticalConnectors, doors);
    }

    /**
     * Only neighbours open at feet level are examined; blocked sides add nothing. A drop of 3 adds
     * 55, 4 adds 70, 5 adds 85 and 6 adds 100.
     */
    private static double getDropRiskPenalty(class_1937 world, class_2338 candidate) {
        double penalty = 0.0D;

        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 adjacent = candidate.method_10093(direction);
            if (!isBodyPassable(world, adjacent)) {
                continue;
            }

            int dropDepth = getDropDepth(world, adjacent);
            if (dropDepth > MAX_DROP_DEPTH) {
                penalty += 40.0D + (dropDepth - MAX_DROP_DEPTH) * 15.0D;
            }
        }

        return penalty;
    }

    /**
     * Tries depths 0 to 5, with depth 0 meaning a safe floor directly under feetPos. If none is
     * found it returns 6, one past the last tried depth, so a bottomless gap still gets a finite,
     * maximal penalty.
     */
    private static int getDropDepth(class_1937 world, class_2338 feetPos) {
        for (int depth = 0; depth <= MAX_DROP_DEPTH + 3; depth++) {
            class_2338 floorPos = feetPos.method_10087(depth + 1);
            if (isSafeFloor(world, floorPos)) {
                return depth;
            }
        }
        return MAX_DROP_DEPTH + 4;
    }

    /**
     * Looks one step toward the target along the dominant axis. A blocking block at feet or head
     * height there adds 45, even when that block is the target itself.
     */
    private static double getWallFacingPenalty(class_1937 world, class_2338 candidate, class_2338 target) {
        class_2350 direction = getHorizontalDirection(candidate, target);
        class_2338 front = candidate.method_10093(direction);
        class_2338 frontHead = front.method_10084();
        if (isBlockingWall(world, front) || isBlockingWall(world, frontHead)) {
            return 45.0D;
        }
        return 0.0D;
    }

    /**
     * The target position itself is exempt, so standing beside the target block is not penalised.
     * When the target is more than 1 block above the candidate, a blocking block 2 above the
     * candidate adds 40.
     */
    private static double getApproachObstructionPenalty(class_1937 world, class_2338 candidate, class_2338 target) {
        class_2350 direction = getHorizontalDirection(candidate, target);
        class_2338 front = candidate.method_10093(direction);
        class_2338 frontHead = front.method_10084();
        double penalty = 0.0D;

        if (!front.equals(target) && isBlockingWall(world, front)) {
            penalty += 45.0D;
        }
        if (!frontHead.equals(target) && isBlockingWall(world, frontHead)) {
            penalty += 25.0D;
        }
        if (target.method_10264() > candidate.method_10264() + 1 && isBlockingWall(world, candidate.method_10086(2))) {
            penalty += 40.0D;
        }

        return penalty;
    }

    /**
     * A block with a non-empty collision shape counts as a wall unless it carries either door tag,
     * so doors are treated as passable.
     */
    private static boolean isBlockingWall(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return !state.method_26220(world, pos).method_1110()
                && !state.method_26164(class_3481.field_15495)
                && !state.method_26164(class_3481.field_52288);
    }

    /**
     * Walks the sorted candidates from the stored index. An unreachable candidate advances the
     * index. A reachable one clears the pending entry and is returned. A deferred check saves the
     * index and returns empty so a later call can resume. The stored index is applied to the list
     * rebuilt on that later call.
     */
    private Optional<class_2338> findReachableCandidate(
            class_1646 villager,
            class_2338 target,
            class_2338 origin,
            List<ScoredCandidate> candidates,
            VillagerPerformanceGovernor governor,
            SearchKind kind,
            String description
    ) {
        if (candidates.isEmpty()) {
            // An empty list also discards any stale pending state for this kind.
            pendingSearches.remove(kind);
            return Optional.empty();
        }

        PendingSearch search = preparePendingSearch(villager, target, origin, candidates.size(), kind);
        for (int index = search.nextCandidateIndex; index < candidates.size(); index++) {
            ScoredCandidate candidate = candidates.get(index);
            ReachabilityResult reachability = evaluateReachability(villager, candidate.pos(), governor);
            if (reachability == ReachabilityResult.DEFERRED) {
                // The index is saved, not index+1, so the deferred candidate is checked first when
                // the search resumes.
                search.nextCandidateIndex = index;
                VillagerDiagnostics.debug(villager, description
                        + " deferred at candidate " + (index + 1) + "/" + candidates.size()
                        + " for " + target + "; search will resume instead of restarting");
                return Optional.empty();
            }

            search.nextCandidateIndex = index + 1;
            if (reachability == ReachabilityResult.REACHABLE) {
                pendingSearches.remove(kind);
                return Optional.of(candidate.pos());
            }
        }

        // Once every candidate has been checked without success, the entry is cleared so the next
        // call starts from 0.
        pendingSearches.remove(kind);
        VillagerDiagnostics.debug(villager, description + " rejected " + candidates.size()
                + " safe-looking candidates because vanilla could not reach them");
        return Optional.empty();
    }

    private PendingSearch preparePendingSearch(
            class_1646 villager,
            class_2338 target,
            class_2338 origin,
            int candidateCount,
            SearchKind kind
    ) {
        PendingSearch search = pendingSearches.get(kind);
        // An entry is replaced when it is missing, when its target differs, or when the origin is
        // more than 4.0 away by method_10262. It is also replaced if the age went backwards, if
        // 100 or more ticks have passed, or if its index is past the end of the new list.
        boolean stale = search == null
                || !search.target.equals(target)
                || search.origin.method_10262(origin) > 4.0D
                || villager.field_6012 < search.startedAge
                || villager.field_6012 - search.startedAge >= PENDING_SEARCH_RESET_TICKS
                || search.nextCandidateIndex >= candidateCount;

        if (stale) {
            // A new search stores copies made with method_10062 and starts at index 0.
            search = new PendingSearch(target.method_10062(), origin.method_10062(), villager.field_6012);
            pendingSearches.put(kind, search);
        }

        return search;
    }

    /**
     * A cached governor answer is used first and uses none of the governor's check budget. If
     * tryStartPathCheck refuses, the result is DEFERRED rather than UNREACHABLE. Without a
     * governor, a path is always computed and nothing is cached.
     */
    private static ReachabilityResult evaluateReachability(class_1646 villager, class_2338 candidate, VillagerPerformanceGovernor governor) {
        if (villager.method_5942() == null) {
            return ReachabilityResult.UNREACHABLE;
        }

        if (governor != null) {
            Optional<Boolean> cached = governor.getCachedReachability(villager, candidate);
            if (cached.isPresent()) {
                return cached.get() ? ReachabilityResult.REACHABLE : ReachabilityResult.UNREACHABLE;
            }

            if (!governor.tryStartPathCheck(villager, "route-planner")) {
                return ReachabilityResult.DEFERRED;
            }
        }

        class_11 path = villager.method_5942().method_6348(candidate, 1);
        // A candidate counts as reachable only when a path exists and method_21655 holds on it.
        boolean reachable = path != null && path.method_21655();
        if (governor != null) {
            governor.rememberReachability(villager, candidate, reachable);
        }
        return reachable ? ReachabilityResult.REACHABLE : ReachabilityResult.UNREACHABLE;
    }

    /**
     * Picks the axis with the larger absolute delta, with ties going to x. For example, dx=3 and
     * dz=-3 gives field_11034; identical columns also give field_11034.
     */
    private static class_2350 getHorizontalDirection(class_2338 from, class_2338 to) {
        int dx = to.method_10263() - from.method_10263();
        int dz = to.method_10260() - from.method_10260();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        return dz >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    /**
     * Measures the xz distance from the candidate's block centre to the segment from start to end.
     * Projection is clamped, so points beyond an end measure to that end. For example, start
     * (0,0), end (10,0) and candidate (12,3) give sqrt(4+9)=3.61.
     */
    private static double horizontalDistanceFromLine(class_2338 start, class_2338 end, class_2338 candidate) {
        double sx = start.method_10263() + 0.5D;
        double sz = start.method_10260() + 0.5D;
        double ex = end.method_10263() + 0.5D;
        double ez = end.method_10260() + 0.5D;
        double cx = candidate.method_10263() + 0.5D;
        double cz = candidate.method_10260() + 0.5D;
        double vx = ex - sx;
        double vz = ez - sz;
        double lengthSquared = vx * vx + vz * vz;
        // When start and end share a column the segment has no length, so the distance to start is
        // used.
        if (lengthSquared < 0.0001D) {
            double dx = cx - sx;
            double dz = cz - sz;
            return Math.sqrt(dx * dx + dz * dz);
        }

        double t = ((cx - sx) * vx + (cz - sz) * vz) / lengthSquared;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double px = sx + t * vx;
        double pz = sz + t * vz;
        double dx = cx - px;
        double dz = cz - pz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Uses raw block coordinates without centring. Since offsets cancel, this matches a centred
     * distance.
     */
    private static double horizontalDistance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Returns the unclamped projection onto the direction from origin to target; negative values
     * mean behind the origin. For example, origin (0,0), target (10,0) and candidate (-2,5) give
     * -2. It returns 0 when the target lies straight above or below.
     */
    private static double horizontalProgress(class_2338 origin, class_2338 target, class_2338 candidate) {
        double vx = target.method_10263() - origin.method_10263();
        double vz = target.method_10260() - origin.method_10260();
        double length = Math.sqrt(vx * vx + vz * vz);
        if (length < 0.0001D) {
            return 0.0D;
        }

        double cx = candidate.method_10263() - origin.method_10263();
        double cz = candidate.method_10260() - origin.method_10260();
        return (cx * vx + cz * vz) / length;
    }

    private static int verticalProgress(class_2338 origin, class_2338 target, class_2338 candidate) {
        // For example, with target y 70 and origin y 64, a candidate at 67 gives 6-3=3.
        // Overshooting to 74 gives 6-4=2, so overshoot reduces progress.
        return Math.abs(target.method_10264() - origin.method_10264()) - Math.abs(target.method_10264() - candidate.method_10264());
    }

    /**
     * Levels below 2, including negative levels, fall through to the early limit.
     */
    private static double allowedConnectorBacktrack(int recoveryLevel) {
        if (recoveryLevel >= 3) {
            return MAX_LATE_CONNECTOR_BACKTRACK;
        }
        if (recoveryLevel == 2) {
            return MAX_MID_CONNECTOR_BACKTRACK;
        }
        return MAX_EARLY_CONNECTOR_BACKTRACK;
    }

    /**
     * This is a Euclidean distance on integer block coordinates.
     */
    private static double distance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dy = first.method_10264() - second.method_10264();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Lower scores are better; every list is sorted ascending by score.
     */
    private record ScoredCandidate(class_2338 pos, double score) {
    }

    private enum SearchKind {
        WAYPOINT,
        APPROACH,
        VERTICAL_ESCAPE
    }

    /**
     * DEFERRED means the governor declined to start a path check on this call.
     */
    private enum ReachabilityResult {
        REACHABLE,
        UNREACHABLE,
        DEFERRED
    }

    /**
     * The target, origin and startedAge fields identify a search for the staleness test;
     * nextCandidateIndex is the only mutable field.
     */
    private static final class PendingSearch {
        private final class_2338 target;
        private final class_2338 origin;
        private final int startedAge;
        private int nextCandidateIndex;

        private PendingSearch(class_2338 target, class_2338 origin, int startedAge) {
            this.target = target;
            this.origin = origin;
            this.startedAge = startedAge;
        }
    }

    /**
     * Both lists are scanned linearly for each query. hasNearby accepts any position within 3
     * blocks on x and z and within the given vertical radius, which is 2 for connectors and 1 for
     * doors.
     */
    private record ConnectorIndex(List<class_2338> verticalConnectors, List<class_2338> doors) {
        private boolean hasVerticalConnectorNear(class_2338 center) {
            return hasNearby(verticalConnectors, center, 2);
        }

        private boolean hasDoorNear(class_2338 center) {
            return hasNearby(doors, center, 1);
        }

        private static boolean hasNearby(List<class_2338> positions, class_2338 center, int verticalRadius) {
            for (class_2338 pos : positions) {
                if (Math.abs(pos.method_10263() - center.method_10263()) <= 3
                        && Math.abs(pos.method_10264() - center.method_10264()) <= verticalRadius
                        && Math.abs(pos.method_10260() - center.method_10260()) <= 3) {
                    return true;
                }
            }
            return false;
        }
    }
}
