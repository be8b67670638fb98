/*
 * Picks a standing spot near an anchor target from which a villager can reach it, by scoring
 * candidate positions and then confirming the best of them with a path check. findBestAccess first
 * adds spots remembered by the health and topology memories, then scans a box around the target.
 * It drops spots that fail the standing, hostile, drop-risk, obstruction or route-failure limits
 * and sorts the rest so the lowest score comes first. Candidates are path-checked in that order,
 * optionally through a performance governor that can answer from its cache or refuse to start a
 * check. A refused check pauses the search, and the pending fields let the next call resume at
 * that index instead of starting over.
 */
package com.talvito.villagerai.navigation;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10;
import net.minecraft.class_11;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_3481;

/**
 * Each instance keeps the state of one paused search, so a call for another target, or from an
 * origin that has moved too far, discards that state and starts again.
 */
public class AnchorAccessAnalyzer {

    /**
     * The candidate box spans ±5 horizontally and ±2 vertically around the target, which is 11 × 5
     * × 11 = 605 positions before the distance filter.
     */
    private static final int ACCESS_SCAN_RADIUS = 5;
    private static final int ACCESS_VERTICAL_RADIUS = 2;
    private static final int CONNECTOR_SCAN_RADIUS = 3;
    /**
     * This also widens the hostile query box to 10 + 5 = 15 around the target, so it reaches
     * hostiles within 10 of any scanned spot up to 5 away.
     */
    private static final int HOSTILE_RADIUS = 10;
    private static final int MAX_DROP_DEPTH = 2;
    /**
     * Computed candidates must lie between 1.0 and 4.5 in straight-line distance from the target;
     * remembered spots are not held to this range.
     */
    private static final double MIN_ACCESS_DISTANCE = 1.0;
    private static final double MAX_ACCESS_DISTANCE = 4.5;
    /**
     * A paused search that began this many age ticks ago or more restarts from index 0.
     */
    private static final int PENDING_SEARCH_RESET_TICKS = 100;

    /**
     * Resumable search state: the target and origin when the paused search began, the next
     * candidate index to check, and the villager age at the start, with Integer.MIN_VALUE meaning
     * no search.
     */
    private class_2338 pendingTarget;
    private class_2338 pendingOrigin;
    private int pendingCandidateIndex;
    private int pendingSearchStartedAge = Integer.MIN_VALUE;

    /**
     * These overloads pass null for the route memory or the governor; with a null governor,
     * reachability is computed at once and a check is never deferred.
     */
    public Optional<AccessResult> findBestAccess(class_1646 villager, class_2338 target, TaskData.AnchorType type, AnchorHealthTracker healthTracker, VillageTopologyMemory topologyMemory) {
        return findBestAccess(villager, target, type, healthTracker, topologyMemory, null, null);
    }

    public Optional<AccessResult> findBestAccess(class_1646 villager, class_2338 target, TaskData.AnchorType type, AnchorHealthTracker healthTracker, VillageTopologyMemory topologyMemory, VillagerPerformanceGovernor performanceGovernor) {
        return findBestAccess(villager, target, type, healthTracker, topologyMemory, null, performanceGovernor);
    }

    public Optional<AccessResult> findBestAccess(class_1646 villager, class_2338 target, TaskData.AnchorType type, AnchorHealthTracker healthTracker, VillageTopologyMemory topologyMemory, RouteFailureMemory routeFailureMemory) {
        return findBestAccess(villager, target, type, healthTracker, topologyMemory, routeFailureMemory, null);
    }

    public Optional<AccessResult> findBestAccess(class_1646 villager, class_2338 target, TaskData.AnchorType type, AnchorHealthTracker healthTracker, VillageTopologyMemory topologyMemory, RouteFailureMemory routeFailureMemory, VillagerPerformanceGovernor performanceGovernor) {
        // With no target, or a null method_5942 result, no path can be asked for, so this returns
        // empty and leaves any pending state untouched.
        if (target == null || villager.method_5942() == null) {
            return Optional.empty();
        }

        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        // Hostiles, connectors and doors are gathered once per call and shared by every candidate
        // check below.
        EvaluationContext context = createEvaluationContext(villager, target);
        List<ScoredAccess> candidates = new ArrayList<>();
        // Remembered spots go in first, with their own scoring and a stricter route-failure
        // cutoff.
        addRememberedAccessCandidate(villager, target, type, healthTracker, topologyMemory, routeFailureMemory, context, candidates);

        for (class_2338 mutable : class_2338.method_25996(target, ACCESS_SCAN_RADIUS, ACCESS_VERTICAL_RADIUS, ACCESS_SCAN_RADIUS)) {
            class_2338 candidate = mutable.method_10062();
            // Skips spots within 1.25 of the villager's own block.
            if (candidate.method_19771(origin, 1.25D)) {
                continue;
            }

            double targetDistance = distance(candidate, target);
            if (targetDistance < MIN_ACCESS_DISTANCE || targetDistance > MAX_ACCESS_DISTANCE) {
                continue;
            }

            if (!isStandable(world, candidate) || isCrampedConnectorStop(world, candidate) || isNearHostile(candidate, context.hostiles())) {
                continue;
            }

            // A neighbour with no floor within reach gives 40 + 4 × 15 = 100 and rejects the spot;
            // a single three-deep drop gives 55 and keeps it.
            double dropPenalty = getDropRiskPenalty(world, candidate);
            if (dropPenalty >= 80.0D) {
                continue;
            }

            // Walls in both front blocks give 45 + 25 = 70 and reject the spot, while a lone front
            // wall at 45 keeps it.
            double obstructionPenalty = getObstructionPenalty(world, candidate, target);
            if (obstructionPenalty >= 70.0D) {
                continue;
            }
            double routeFailurePenalty = routeFailureMemory == null
                    ? 0.0D
                    : routeFailureMemory.getAccessPenalty(villager, candidate, target);
            // Computed spots tolerate route-failure penalties up to just under 180, but remembered
            // spots are cut at 120.
            if (routeFailurePenalty >= 180.0D) {
                continue;
            }

            // Example: 3 from the origin, 2 from the target, no penalties and topology 0 give 1.05
            // + 2.4 = 3.45; with a connector and a door nearby this becomes 3.45 − 12 − 8 =
            // −16.55.
            double score = distance(origin, candidate) * 0.35D
                    + targetDistance * 1.2D
                    + dropPenalty
                    + obstructionPenalty
                    + routeFailurePenalty
                    + topologyScore(topologyMemory, candidate, target);
            if (hasConnectorNearby(candidate, context.connectors())) {
                score -= 12.0D;
            }
            if (hasDoorNearby(candidate, context.doors())) {
                score -= 8.0D;
            }
            // A spot within 2.0 of the access point last recorded by the health tracker gets a
            // further 20 off, which favours that point and its close neighbours.
            if (healthTracker != null && healthTracker.getLastAccessPoint(type, target).filter(previous -> previous.method_19771(candidate, 2.0D)).isPresent()) {
                score -= 20.0D;
            }

            candidates.add(new ScoredAccess(candidate, score, "computed anchor access"));
        }

        // Lowest score first; List.sort is stable, so on equal scores the remembered spots stay
        // ahead of the computed ones.
        candidates.sort(Comparator.comparingDouble(ScoredAccess::score));
        // The index is 0 for a fresh search or the saved index of a paused one; it points into
        // this freshly rebuilt list, so it lines up with the earlier order only when the scores
        // come out the same.
        int startIndex = preparePendingSearch(villager, target, origin, candidates.size());

        for (int candidateIndex = startIndex; candidateIndex < candidates.size(); candidateIndex++) {
            ScoredAccess candidate = candidates.get(candidateIndex);
            ReachabilityResult reachability = evaluateReachability(villager, candidate.pos(), performanceGovernor);
            // The deferred candidate's own index is saved, so it is the first one checked when the
            // search resumes.
            if (reachability == ReachabilityResult.DEFERRED) {
                pendingCandidateIndex = candidateIndex;
                VillagerDiagnostics.debug(villager, "Anchor access search deferred at candidate " + (candidateIndex + 1) + "/" + candidates.size() + " for " + target + "; search will resume instead of restarting");
                return Optional.empty();
            }
            // The index advances before the result is tested, so an unreachable candidate is not
            // checked again if a later one defers.
            pendingCandidateIndex = candidateIndex + 1;
            if (reachability == ReachabilityResult.REACHABLE) {
                clearPendingSearch();
                return Optional.of(new AccessResult(candidate.pos(), candidate.score(), candidate.reason()));
            }
        }

        // Every candidate has been tried, so the state is cleared and the next call starts fresh.
        clearPendingSearch();
        if (!candidates.isEmpty()) {
            VillagerDiagnostics.debug(villager, "Anchor access analyzer found safe-looking access positions around " + target + " but vanilla could not reach them");
        }
        return Optional.empty();
    }

    // Resumes a deferred search from where it stopped, unless the target, position or age make it stale.
    private int preparePendingSearch(class_1646 villager, class_2338 target, class_2338 origin, int candidateCount) {
        // Example: same target, method_10262 of 3.0, 40 ticks later and index 4 of 10 resumes at
        // 4; at 100 ticks, with an age lower than the start, or at index 10 of 10, the search
        // resets to 0.
        boolean shouldReset = pendingTarget == null
                || !pendingTarget.equals(target)
                || pendingOrigin == null
                || pendingOrigin.method_10262(origin) > 4.0D
                || pendingSearchStartedAge == Integer.MIN_VALUE
                || villager.field_6012 < pendingSearchStartedAge
                || villager.field_6012 - pendingSearchStartedAge >= PENDING_SEARCH_RESET_TICKS
                || pendingCandidateIndex >= candidateCount;

        // A reset records the current target, origin and age, so the 100-tick window runs from the
        // first call of this search and not from the latest deferral.
        if (shouldReset) {
            pendingTarget = target.method_10062();
            pendingOrigin = origin.method_10062();
            pendingCandidateIndex = 0;
            pendingSearchStartedAge = villager.field_6012;
        }

        return pendingCandidateIndex;
    }

    /**
     * The Integer.MIN_VALUE age forces preparePendingSearch to reset on the next call.
     */
    private void clearPendingSearch() {
        pendingTarget = null;
        pendingOrigin = null;
        pendingCandidateIndex = 0;
        pendingSearchStartedAge = Integer.MIN_VALUE;
    }

    /**
     * Adds at most two spots, the health tracker's point first and the topology hint second, each
     * only if it passes isSafeAccessShape.
     */
    private void addRememberedAccessCandidate(class_1646 villager, class_2338 target, TaskData.AnchorType type, AnchorHealthTracker healthTracker, VillageTopologyMemory topologyMemory, RouteFailureMemory routeFailureMemory, EvaluationContext context, List<ScoredAccess> candidates) {
        if (healthTracker != null) {
            healthTracker.getLastAccessPoint(type, target)
                    .filter(pos -> isSafeAccessShape(villager, pos, target, routeFailureMemory, context))
                    .ifPresent(pos -> addRememberedCandidate(villager, target, topologyMemory, routeFailureMemory, candidates, pos, "remembered health access"));
        }

        if (topologyMemory != null) {
            topologyMemory.getBestAccessHint(target)
                    .filter(pos -> isSafeAccessShape(villager, pos, target, routeFailureMemory, context))
                    .ifPresent(pos -> addRememberedCandidate(villager, target, topologyMemory, routeFailureMemory, candidates, pos, "remembered topology access"));
        }
    }

    private void addRememberedCandidate(class_1646 villager, class_2338 target, VillageTopologyMemory topologyMemory, RouteFailureMemory routeFailureMemory, List<ScoredAccess> candidates, class_2338 pos, String reason) {
        // Duplicates are checked only against spots already in the list, so a topology hint equal
        // to the health point is added once, with the health reason.
        boolean alreadyAdded = candidates.stream().anyMatch(candidate -> candidate.pos().equals(pos));
        if (alreadyAdded) {
            return;
        }

        class_2338 origin = villager.method_24515();
        double routeFailurePenalty = routeFailureMemory == null
                ? 0.0D
                : routeFailureMemory.getAccessPenalty(villager, pos, target);
        // Same terms as a computed spot, but the origin is weighted 0.45 instead of 0.35 and a
        // flat 14 is taken off, with no connector, door or previous-point bonus; example: 4 from
        // the origin and 2 from the target give 1.8 + 2.4 − 14 = −9.8.
        double score = distance(origin, pos) * 0.45D
                + distance(pos, target) * 1.2D
                + getDropRiskPenalty(villager.method_37908(), pos)
                + getObstructionPenalty(villager.method_37908(), pos, target)
                + routeFailurePenalty
                + topologyScore(topologyMemory, pos, target)
                - 14.0D;
        candidates.add(new ScoredAccess(pos, score, reason));
    }

    /**
     * Mirrors the scan filters without the origin-proximity and distance-range checks, and rejects
     * route-failure penalties of 120 or more instead of 180.
     */
    private boolean isSafeAccessShape(class_1646 villager, class_2338 pos, class_2338 target, RouteFailureMemory routeFailureMemory, EvaluationContext context) {
        class_1937 world = villager.method_37908();
        return isStandable(world, pos)
                && !isCrampedConnectorStop(world, pos)
                && !isNearHostile(pos, context.hostiles())
                && getDropRiskPenalty(world, pos) < 80.0D
                && getObstructionPenalty(world, pos, target) < 70.0D
                && (routeFailureMemory == null || routeFailureMemory.getAccessPenalty(villager, pos, target) < 120.0D);
    }

    private double topologyScore(VillageTopologyMemory topologyMemory, class_2338 candidate, class_2338 target) {
        return topologyMemory == null ? 0.0D : topologyMemory.scoreCandidate(candidate, target);
    }

    /**
     * Needs passable feet and head blocks, and a floor that is in none of three excluded tags, is
     * not empty by method_26215 and holds no fluid. That floor must also give support through
     * method_26206 on field_11036, a connector tag, or a non-empty collision shape.
     */
    private boolean isStandable(class_1937 world, class_2338 feetPos) {
        if (!isBodyPassable(world, feetPos) || !isBodyPassable(world, feetPos.method_10084())) {
            return false;
        }

        class_2338 floorPos = feetPos.method_10074();
        class_2680 floor = world.method_8320(floorPos);
        if (floor.method_26164(class_3481.field_16584)
                || floor.method_26164(class_3481.field_15504)
                || floor.method_26164(class_3481.field_15487)
                || floor.method_26215()
                || !floor.method_26227().method_15769()) {
            return false;
        }

        return floor.method_26206(world, floorPos, class_2350.field_11036)
                || floor.method_26164(class_3481.field_15459)
                || floor.method_26164(class_3481.field_15469)
                || !floor.method_26220(world, floorPos).method_1110();
    }

    /**
     * Only spots on field_15459 or field_15469 floors can be cramped; such a spot is cramped when
     * fewer than two neighbours have a passable body, a passable head and a safe floor.
     */
    private boolean isCrampedConnectorStop(class_1937 world, class_2338 feetPos) {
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
     * Passable needs all three conditions: an empty collision shape, no fluid, and method_26171
     * true for field_50.
     */
    private boolean isBodyPassable(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return state.method_26220(world, pos).method_1110()
                && state.method_26227().method_15769()
                && state.method_26171(class_10.field_50);
    }

    /**
     * The connector and door scan spans ±8 horizontally and ±4 vertically, which is 17 × 9 × 17 =
     * 2601 block reads per call; that is the candidate reach of 5 and 2 plus the bonus boxes of 3
     * and 2.
     */
    private EvaluationContext createEvaluationContext(class_1646 villager, class_2338 target) {
        List<class_1588> hostiles = villager.method_37908().method_8390(
                class_1588.class,
                new class_238(target).method_1014(HOSTILE_RADIUS + ACCESS_SCAN_RADIUS),
                hostile -> hostile.method_5805() && !hostile.method_7325()
        );

        List<class_2338> connectors = new ArrayList<>();
        List<class_2338> doors = new ArrayList<>();
        int scanRadius = 8;
        int verticalRadius = 4;
        for (class_2338 mutable : class_2338.method_25996(target, scanRadius, verticalRadius, scanRadius)) {
            class_2338 pos = mutable.method_10062();
            class_2680 state = villager.method_37908().method_8320(pos);
            if (state.method_26164(class_3481.field_15459)
                    || state.method_26164(class_3481.field_15469)
                    || state.method_26164(class_3481.field_22414)) {
                connectors.add(pos);
            }
            // The same two tags exempt a block from counting as a wall in isBlockingWall.
            if (state.method_26164(class_3481.field_15495) || state.method_26164(class_3481.field_52288)) {
                doors.add(pos);
            }
        }

        return new EvaluationContext(hostiles, connectors, doors);
    }

    private boolean isNearHostile(class_2338 pos, List<class_1588> hostiles) {
        for (class_1588 hostile : hostiles) {
            // Each hostile is measured from its own block with radius 10, and the first match ends
            // the loop.
            if (hostile.method_24515().method_19771(pos, HOSTILE_RADIUS)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasConnectorNearby(class_2338 center, List<class_2338> connectors) {
        for (class_2338 connector : connectors) {
            // Box test of ±3 on x and z and ±2 on y; the door test below narrows y to ±1.
            if (Math.abs(connector.method_10263() - center.method_10263()) <= CONNECTOR_SCAN_RADIUS
                    && Math.abs(connector.method_10264() - center.method_10264()) <= 2
                    && Math.abs(connector.method_10260() - center.method_10260()) <= CONNECTOR_SCAN_RADIUS) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDoorNearby(class_2338 center, List<class_2338> doors) {
        for (class_2338 door : doors) {
            if (Math.abs(door.method_10263() - center.method_10263()) <= 3
                    && Math.abs(door.method_10264() - center.method_10264()) <= 1
                    && Math.abs(door.method_10260() - center.method_10260()) <= 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * The front block is one step from the candidate toward the target along the dominant axis; a
     * block equal to the target is never counted as a wall, so facing the target directly costs
     * nothing.
     */
    private double getObstructionPenalty(class_1937 world, class_2338 candidate, class_2338 target) {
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

        // When the target is two or more above the candidate, a wall two above the feet adds 40.
        if (target.method_10264() > candidate.method_10264() + 1 && isBlockingWall(world, candidate.method_10086(2))) {
            penalty += 40.0D;
        }

        return penalty;
    }

    /**
     * Any non-empty collision shape counts as a wall unless the block carries one of the two door
     * tags.
     */
    private boolean isBlockingWall(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return !state.method_26220(world, pos).method_1110()
                && !state.method_26164(class_3481.field_52288)
                && !state.method_26164(class_3481.field_15495);
    }

    /**
     * Only neighbours passable at body height are probed, because a solid neighbour cannot be
     * stepped into; each deep drop adds its own penalty.
     */
    private double getDropRiskPenalty(class_1937 world, class_2338 candidate) {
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
     * Probes for floor 1 to 6 below and returns depth 0 to 5 at the first safe floor, or 6 if
     * none; a safe floor three below returns 2 at no cost, and four below returns 3, costing 55.
     */
    private int getDropDepth(class_1937 world, class_2338 feetPos) {
        for (int depth = 0; depth <= MAX_DROP_DEPTH + 3; depth++) {
            class_2338 floor = feetPos.method_10087(depth + 1);
            if (isSafeFloor(world, floor)) {
                return depth;
            }
        }
        return MAX_DROP_DEPTH + 4;
    }

    /**
     * Same support test as in isStandable, but without the three excluded floor tags.
     */
    private boolean isSafeFloor(class_1937 world, class_2338 floorPos) {
        class_2680 floor = world.method_8320(floorPos);
        if (floor.method_26215() || !floor.method_26227().method_15769()) {
            return false;
        }

        return floor.method_26206(world, floorPos, class_2350.field_11036)
                || floor.method_26164(class_3481.field_15459)
                || floor.method_26164(class_3481.field_15469)
                || !floor.method_26220(world, floorPos).method_1110();
    }

    /**
     * With a governor, a cached answer wins, and otherwise the governor must grant a check or the
     * result is DEFERRED; without a governor, a path is always computed.
     */
    private ReachabilityResult evaluateReachability(class_1646 villager, class_2338 candidate, VillagerPerformanceGovernor performanceGovernor) {
        if (performanceGovernor != null) {
            Optional<Boolean> cached = performanceGovernor.getCachedReachability(villager, candidate);
            if (cached.isPresent()) {
                return cached.get() ? ReachabilityResult.REACHABLE : ReachabilityResult.UNREACHABLE;
            }
            if (!performanceGovernor.tryStartPathCheck(villager, "anchor-access")) {
                return ReachabilityResult.DEFERRED;
            }
        }

        class_11 path = villager.method_5942().method_6348(candidate, 1);
        // A null path, or one failing method_21655, counts as unreachable, and that outcome is
        // cached as well.
        boolean reachable = path != null && path.method_21655();
        if (performanceGovernor != null) {
            performanceGovernor.rememberReachability(villager, candidate, reachable);
        }
        return reachable ? ReachabilityResult.REACHABLE : ReachabilityResult.UNREACHABLE;
    }

    /**
     * The larger axis wins and ties go to x; dx 2 with dz −3 gives field_11043, and dx = dz = 0
     * gives field_11034.
     */
    private class_2350 getHorizontalDirection(class_2338 from, class_2338 to) {
        int dx = to.method_10263() - from.method_10263();
        int dz = to.method_10260() - from.method_10260();

        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        }

        return dz >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    /**
     * Straight-line distance between block coordinates, used both for the range filter and for
     * scoring.
     */
    private double distance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dy = first.method_10264() - second.method_10264();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * DEFERRED means no path check ran, so the candidate is still undecided.
     */
    private enum ReachabilityResult {
        REACHABLE,
        UNREACHABLE,
        DEFERRED
    }

    public record AccessResult(class_2338 pos, double score, String reason) {
    }

    private record ScoredAccess(class_2338 pos, double score, String reason) {
    }

    private record EvaluationContext(List<class_1588> hostiles, List<class_2338> connectors, List<class_2338> doors) {
    }
}
