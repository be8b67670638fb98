/*
 * Decides when a villager's remembered bed, workplace and meeting point should be moved to a
 * nearby set of anchors supplied by PoiAnchorLocator. tick runs on a staggered polling schedule,
 * advances the relocation timers held in TaskData, and returns early during panic or an active
 * relocation cooldown. It measures the distance to each stored anchor and only asks the locator
 * for candidates once an anchor is missing, unreachable or very far, or has been far for
 * REBIND_DELAY_TICKS of accumulated time. A candidate set must be complete, cluster around its
 * bed, beat the current anchors and stay stable across observations before any memory is
 * rewritten. The fields carry counters between calls, computed from the age of whichever villager
 * is passed in.
 */
package com.talvito.villagerai.settlement;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

public class VillageRebinder {
    /**
     * Besides the normal polling period, this also caps elapsedTicks and bounds the per-villager
     * tick offset to 0..99.
     */
    private static final int SCAN_INTERVAL_TICKS = 100;
    /**
     * Used twice: as the accumulated far-from-anchor time before a search starts, and as the time
     * a candidate must stay stable before rebinding.
     */
    private static final int REBIND_DELAY_TICKS = 600;
    private static final int REBIND_COOLDOWN_TICKS = 2400;
    private static final int FALLBACK_SCAN_INTERVAL_TICKS = 400;
    private static final int SEARCH_RADIUS = 80;
    private static final int VERTICAL_SEARCH_RADIUS = 64;
    private static final double FAR_ANCHOR_DISTANCE = 64.0;
    private static final double VERY_FAR_ANCHOR_DISTANCE = 96.0;
    private static final double ACTIVE_DANGER_RADIUS = 22.0;
    private static final double VERY_CLOSE_THREAT_DISTANCE = 4.0;

    private final PoiAnchorLocator anchorLocator = new PoiAnchorLocator();
    private int farFromAnchorTicks;
    private int fallbackScanCooldownTicks;
    /**
     * Integer.MIN_VALUE marks that no tick has been processed yet, so the first run assumes a full
     * interval.
     */
    private int lastProcessedAge = Integer.MIN_VALUE;

    public boolean shouldRunThisTick(class_1646 villager) {
        // Poll more often while a fallback scan is still in progress.
        int interval = anchorLocator.hasPendingFallbackScan() ? 20 : SCAN_INTERVAL_TICKS;
        // Example: age 250 with offset 50 gives floorMod(300, 100) = 0, so the run happens;
        // floorMod keeps the result non-negative even for negative sums.
        return Math.floorMod(villager.field_6012 + getTickOffset(villager), interval) == 0;
    }

    public void tick(class_1646 villager, TaskData taskData) {
        if (!shouldRunThisTick(villager)) {
            return;
        }

        // Elapsed time is the age gap clamped to 1..100: at 20-tick fallback polling it is 20, a
        // 300-tick gap counts as 100, and a zero or negative gap counts as 1.
        int elapsedTicks = lastProcessedAge == Integer.MIN_VALUE
                ? SCAN_INTERVAL_TICKS
                : Math.max(1, Math.min(SCAN_INTERVAL_TICKS, villager.field_6012 - lastProcessedAge));
        lastProcessedAge = villager.field_6012;
        taskData.tickRelocationTimers(elapsedTicks);
        // Drains by the same elapsed time and never goes below zero; only zero permits a fallback
        // scan.
        fallbackScanCooldownTicks = Math.max(0, fallbackScanCooldownTicks - elapsedTicks);

        // Resetting the far counter here means time spent panicking never counts toward the rebind
        // delay.
        if (isPanicking(villager, taskData)) {
            taskData.markPanicIgnored(villager);
            farFromAnchorTicks = 0;
            return;
        }

        if (taskData.isRelocationCooldownActive()) {
            return;
        }

        class_2338 current = villager.method_24515();
        AnchorDistance bedDistance = getAnchorDistance(current, taskData.getBedPos());
        AnchorDistance workplaceDistance = getAnchorDistance(current, taskData.getWorkplacePos());
        AnchorDistance meetingDistance = getAnchorDistance(current, taskData.getMeetingPointPos());
        // A null anchor yields false for both flags, so missing anchors are caught by
        // missingCoreAnchor and missingMeetingPoint rather than by these.
        boolean farFromKnownVillage = bedDistance.far
                || workplaceDistance.far
                || meetingDistance.far;
        boolean veryFarFromKnownVillage = bedDistance.veryFar
                || workplaceDistance.veryFar
                || meetingDistance.veryFar;
        // && binds tighter than ||, so this is true for a missing bed alone, or for a missing
        // workplace only when the villager should have one.
        boolean missingCoreAnchor = taskData.getBedPos() == null
                || PoiAnchorLocator.shouldHaveWorkplace(villager) && taskData.getWorkplacePos() == null;
        boolean missingMeetingPoint = taskData.getMeetingPointPos() == null;
        boolean hasUnreachableCoreAnchor = taskData.hasTemporarilyUnreachableCoreAnchor();

        // The recovery window is wider horizontally (over 96) but narrower vertically (over 64)
        // than the very-far test, and it suspends memories before any candidate is found.
        if (isBeyondForcedRecoveryWindow(current, taskData.getBedPos())
                || isBeyondForcedRecoveryWindow(current, taskData.getWorkplacePos())
                || isBeyondForcedRecoveryWindow(current, taskData.getMeetingPointPos())) {
            taskData.suspendDistantAnchorMemories(villager);
        }

        if (!farFromKnownVillage && !missingCoreAnchor && !missingMeetingPoint && !hasUnreachableCoreAnchor) {
            farFromAnchorTicks = 0;
            taskData.clearRelocationCandidate(villager, "known village anchors are still valid and nearby");
            return;
        }

        // Example: with an anchor only far and nothing else wrong, six 100-tick runs reach 600
        // before a search is allowed; a very-far anchor or any missing or unreachable anchor skips
        // this wait.
        farFromAnchorTicks += elapsedTicks;
        if (!veryFarFromKnownVillage
                && farFromAnchorTicks < REBIND_DELAY_TICKS
                && !missingCoreAnchor
                && !missingMeetingPoint
                && !hasUnreachableCoreAnchor) {
            return;
        }

        boolean allowFallbackScan = fallbackScanCooldownTicks == 0;
        PoiAnchorLocator.AnchorCandidates anchors = anchorLocator.findRelocationAnchors(
                villager,
                SEARCH_RADIUS,
                VERTICAL_SEARCH_RADIUS,
                allowFallbackScan,
                taskData);
        // The 400-tick cooldown starts only after an allowed scan that finished; while a scan is
        // pending no cooldown is set and shouldRunThisTick polls every 20 ticks instead.
        if (allowFallbackScan && !anchors.fallbackPending()) {
            fallbackScanCooldownTicks = FALLBACK_SCAN_INTERVAL_TICKS;
        }
        if (anchors.fallbackPending()) {
            return;
        }
        if (!hasRequiredCandidateAnchors(villager, anchors)) {
            // When the fallback scan was on cooldown the lookup may have been partial, so an
            // already tracked candidate is held instead of discarded.
            if (!allowFallbackScan && taskData.hasRelocationCandidate()) {
                taskData.holdRelocationCandidate(villager, elapsedTicks, "POI lookup incomplete while fallback scan is cooling down");
                return;
            }
            taskData.clearRelocationCandidate(villager, "no complete nearby village candidate found");
            return;
        }
        if (!areCandidateAnchorsCoherent(anchors)) {
            taskData.clearRelocationCandidate(villager, "nearby anchors do not form one coherent village cluster");
            return;
        }

        class_2338 candidateBed = anchors.bed().pos();
        class_2338 candidateWorkplace = anchors.workplace().pos();
        class_2338 candidateMeetingPoint = anchors.meetingPoint().pos();
        // The bed needs no null guard because hasRequiredCandidateAnchors already required it;
        // workplace and meeting point may be null.
        boolean shouldRebindBed = shouldRebindTo(
                current,
                taskData.getBedPos(),
                anchors.bed(),
                taskData.isTargetTemporarilyUnreachable(taskData.getBedPos()));
        boolean shouldRebindWorkplace = candidateWorkplace != null && shouldRebindTo(
                current,
                taskData.getWorkplacePos(),
                anchors.workplace(),
                taskData.isTargetTemporarilyUnreachable(taskData.getWorkplacePos()));
        boolean shouldRebindMeeting = candidateMeetingPoint != null && shouldRebindTo(
                current,
                taskData.getMeetingPointPos(),
                anchors.meetingPoint(),
                taskData.isTargetTemporarilyUnreachable(taskData.getMeetingPointPos()));
        if (!shouldRebindBed && !shouldRebindWorkplace && !shouldRebindMeeting) {
            taskData.clearRelocationCandidate(villager, "nearby anchors do not beat current village anchors");
            return;
        }

        // The candidate must then stay stable for REBIND_DELAY_TICKS of observed time; until then
        // each run only feeds the observation.
        taskData.observeRelocationCandidate(villager, candidateBed, candidateWorkplace, candidateMeetingPoint, elapsedTicks);
        if (!taskData.isRelocationCandidateStable(REBIND_DELAY_TICKS)) {
            return;
        }

        boolean reboundCore = false;
        boolean reboundMeeting = false;
        if (shouldRebindBed) {
            taskData.rebindHome(villager, candidateBed);
            reboundCore = true;
        }
        if (shouldRebindWorkplace) {
            taskData.rebindWorkplace(villager, candidateWorkplace);
            reboundCore = true;
        }
        if (shouldRebindMeeting) {
            taskData.rebindMeetingPoint(villager, candidateMeetingPoint);
            reboundMeeting = true;
        }
        // Bed or workplace changes take the full path: stale workplace or meeting memories without
        // a replacement and beyond the recovery window are cleared, two brain entries are reset,
        // and a 2400-tick cooldown starts.
        if (reboundCore) {
            if (candidateWorkplace == null && isBeyondForcedRecoveryWindow(current, taskData.getWorkplacePos())) {
                taskData.clearWorkplaceForRelocation(villager);
            }
            if (candidateMeetingPoint == null && isBeyondForcedRecoveryWindow(current, taskData.getMeetingPointPos())) {
                taskData.clearMeetingPointForRelocation(villager);
            }
            class_4095<class_1646> brain = villager.method_18868();
            brain.method_18875(class_4140.field_18445);
            brain.method_18875(class_4140.field_19293);
            taskData.clearAssistedWaypoint(villager);
            taskData.markRelocationAccepted(villager, REBIND_COOLDOWN_TICKS);
            farFromAnchorTicks = 0;
            VillagerDiagnostics.info(villager, "Village rebinding complete using anchors: bed="
                    + anchors.bed().describe() + " workplace=" + anchors.workplace().describe()
                    + " meeting=" + anchors.meetingPoint().describe());
        } else if (reboundMeeting) {
            taskData.markRelocationAccepted(villager, REBIND_COOLDOWN_TICKS);
            farFromAnchorTicks = 0;
            VillagerDiagnostics.info(villager, "Village meeting point rebound; vanilla gathering behavior preserved");
        } else {
            taskData.clearRelocationCandidate(villager, "candidate did not require a memory change after stability delay");
        }
    }

    /**
     * Requires a bed, and also a workplace for villagers that PoiAnchorLocator says should have
     * one.
     */
    private boolean hasRequiredCandidateAnchors(class_1646 villager, PoiAnchorLocator.AnchorCandidates anchors) {
        if (anchors.bed().pos() == null) {
            return false;
        }
        return !PoiAnchorLocator.shouldHaveWorkplace(villager) || anchors.workplace().pos() != null;
    }

    /**
     * Example: bed (0,64,0) and workplace (50,64,0) pass at 50 blocks; a meeting point at
     * (110,64,0) is 110 from the bed but 60 from the workplace, so the set is still coherent.
     */
    private boolean areCandidateAnchorsCoherent(PoiAnchorLocator.AnchorCandidates anchors) {
        class_2338 bed = anchors.bed().pos();
        class_2338 workplace = anchors.workplace().pos();
        class_2338 meeting = anchors.meetingPoint().pos();
        if (bed == null) {
            return false;
        }
        if (workplace != null && !isWithinCluster(bed, workplace)) {
            return false;
        }
        return meeting == null
                || isWithinCluster(bed, meeting)
                || workplace != null && isWithinCluster(workplace, meeting);
    }

    /**
     * Cluster means at most 64 blocks horizontally and at most 32 (half the vertical search
     * radius) vertically.
     */
    private boolean isWithinCluster(class_2338 first, class_2338 second) {
        return horizontalDistance(first, second) <= FAR_ANCHOR_DISTANCE
                && Math.abs(first.method_10264() - second.method_10264()) <= VERTICAL_SEARCH_RADIUS / 2;
    }

    private boolean isBeyondForcedRecoveryWindow(class_2338 current, class_2338 anchor) {
        return anchor != null
                && (horizontalDistance(current, anchor) > VERY_FAR_ANCHOR_DISTANCE
                || Math.abs(current.method_10264() - anchor.method_10264()) > VERTICAL_SEARCH_RADIUS);
    }

    /**
     * Checks run in order: the candidate must exist, lie within the search window and permit
     * rebinding; a missing old anchor then always loses, and an identical one never does.
     */
    private boolean shouldRebindTo(
            class_2338 current,
            class_2338 oldAnchor,
            PoiAnchorLocator.Candidate candidate,
            boolean oldAnchorUnreachable) {
        class_2338 newAnchor = candidate.pos();
        if (newAnchor == null) {
            return false;
        }
        if (!isWithinSearchWindow(current, newAnchor)) {
            return false;
        }
        if (!candidate.rebindAllowed()) {
            return false;
        }
        if (oldAnchor == null) {
            return true;
        }
        if (Objects.equals(oldAnchor, newAnchor)) {
            return false;
        }
        double oldDistance = anchorDistanceScore(current, oldAnchor);
        double newDistance = anchorDistanceScore(current, newAnchor);
        // 80 * 1.28 gives a 102.4 score ceiling for any new anchor.
        double searchLimit = SEARCH_RADIUS * 1.28;
        // An unreachable anchor may be replaced even by a slightly farther one.
        if (oldAnchorUnreachable) {
            // Example: an unreachable old anchor scoring 30 is replaced by a new one scoring 50,
            // since 50 < min(102.4, 54).
            return newDistance < Math.min(searchLimit, oldDistance + 24.0);
        }
        // Example: a reachable old anchor 80 blocks away (far) scoring 80 is replaced only by a
        // score under min(102.4, 60), such as 50.
        return isFarFromAnchor(current, oldAnchor)
                && newDistance < Math.min(searchLimit, oldDistance * 0.75);
    }

    /**
     * Both axes are compared against the same 64 and 96 thresholds here, unlike the recovery
     * window, which uses 64 vertically.
     */
    private AnchorDistance getAnchorDistance(class_2338 current, class_2338 anchor) {
        if (anchor == null) {
            return new AnchorDistance(false, false);
        }
        double horizontalDistance = horizontalDistance(current, anchor);
        int verticalDistance = Math.abs(current.method_10264() - anchor.method_10264());
        return new AnchorDistance(
                horizontalDistance > FAR_ANCHOR_DISTANCE || verticalDistance > FAR_ANCHOR_DISTANCE,
                horizontalDistance > VERY_FAR_ANCHOR_DISTANCE || verticalDistance > VERY_FAR_ANCHOR_DISTANCE);
    }

    /**
     * Any one source counts: a relevant remembered entity in one of three memories, a hurt memory
     * plus a live relevant hostile within 22 blocks, the condition named weatherThreat at the
     * villager's position, or a raid found at that position.
     */
    private boolean isPanicking(class_1646 villager, TaskData taskData) {
        class_4095<class_1646> brain = villager.method_18868();
        // A null taskData is tolerated; home then stays null and the home-visibility branch of
        // isRelevantThreat cannot match.
        class_2338 home = taskData == null ? null : taskData.getBedPos();
        boolean rememberedThreat = getMemory(brain, class_4140.field_22357)
                .filter(threat -> isRelevantThreat(villager, threat, home, ACTIVE_DANGER_RADIUS))
                .isPresent()
                || getMemory(brain, class_4140.field_18453)
                .filter(threat -> isRelevantThreat(villager, threat, home, ACTIVE_DANGER_RADIUS))
                .isPresent()
                || getMemory(brain, class_4140.field_18452)
                .filter(threat -> isRelevantThreat(villager, threat, home, ACTIVE_DANGER_RADIUS))
                .isPresent();
        boolean hurtWithNearbyThreat = getMemory(brain, class_4140.field_18451).isPresent()
                && hasNearbyRelevantThreat(villager, home, ACTIVE_DANGER_RADIUS);
        boolean weatherThreat = villager.method_37908().method_8546()
                && villager.method_37908().method_22348(villager.method_24515());

        return rememberedThreat
                || hurtWithNearbyThreat
                || weatherThreat
                || isRaidActive(villager);
    }

    /**
     * The threat must first pass the liveness, same-world and 22-block checks; && binds tighter
     * than ||, so the home branch needs home non-null, the 5.0 check and a clear line from the
     * home centre to the threat's mid-height.
     */
    private boolean isRelevantThreat(class_1646 villager, class_1309 threat, class_2338 home, double radius) {
        // Visible threats, very close ones, or ones that can see the home bed count.
        return threat != null
                && threat.method_5805()
                && !threat.method_7325()
                && threat.method_37908() == villager.method_37908()
                && villager.method_5739(threat) <= radius
                && (villager.method_5739(threat) <= VERY_CLOSE_THREAT_DISTANCE
                || hasClearLineToThreat(villager, threat)
                || home != null
                && threat.method_24515().method_19771(home, 5.0)
                && hasClearLine(villager.method_37908(),
                class_243.method_24953(home),
                threat.method_19538().method_1031(0.0, threat.method_17682() * 0.5, 0.0),
                villager));
    }

    /**
     * Queries class_1588 entities in the villager's box grown by radius and applies the same
     * relevance test to each.
     */
    private boolean hasNearbyRelevantThreat(class_1646 villager, class_2338 home, double radius) {
        return !villager.method_37908().method_8390(
                class_1588.class,
                villager.method_5829().method_1014(radius),
                hostile -> isRelevantThreat(villager, hostile, home, radius))
                .isEmpty();
    }

    private boolean hasClearLineToThreat(class_1646 villager, class_1309 threat) {
        return hasClearLine(
                villager.method_37908(),
                villager.method_33571(),
                threat.method_19538().method_1031(0.0, threat.method_17682() * 0.5, 0.0),
                villager);
    }

    /**
     * The trace uses the villager as its context entity and counts as clear only when the result
     * type equals class_239.class_240.field_1333.
     */
    private boolean hasClearLine(class_1937 world, class_243 start, class_243 end, class_1646 villager) {
        class_239 result = world.method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                villager));
        return result.method_17783() == class_239.class_240.field_1333;
    }

    private boolean isRaidActive(class_1646 villager) {
        // A raid can only be looked up when the world is a class_3218 bound as serverWorld;
        // otherwise this reports no raid.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            return serverWorld.method_19502(villager.method_24515()) != null;
        }
        return false;
    }

    // Spreads villagers across ticks so they don't all scan at once.
    private int getTickOffset(class_1646 villager) {
        // Example: a hash of -7 gives floorMod(-7, 100) = 93, so the offset is never negative.
        return Math.floorMod(villager.method_5667().hashCode(), SCAN_INTERVAL_TICKS);
    }

    private boolean isWithinSearchWindow(class_2338 current, class_2338 anchor) {
        return horizontalDistance(current, anchor) <= SEARCH_RADIUS
                && Math.abs(current.method_10264() - anchor.method_10264()) <= VERTICAL_SEARCH_RADIUS;
    }

    private boolean isFarFromAnchor(class_2338 current, class_2338 anchor) {
        return horizontalDistance(current, anchor) > FAR_ANCHOR_DISTANCE
                || Math.abs(current.method_10264() - anchor.method_10264()) > VERTICAL_SEARCH_RADIUS;
    }

    /**
     * Vertical gaps weigh 0.35 per block: 30 blocks across and 20 up score 30 + 7 = 37.
     */
    private static double anchorDistanceScore(class_2338 first, class_2338 second) {
        return horizontalDistance(first, second) + Math.abs(first.method_10264() - second.method_10264()) * 0.35;
    }

    private static double horizontalDistance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static <T> Optional<T> getMemory(class_4095<class_1646> brain, class_4140<T> type) {
        Optional<T> memory = brain.method_46873(type);
        // A null Optional becomes empty so the chained filter and isPresent calls in isPanicking
        // never see null.
        return memory == null ? Optional.empty() : memory;
    }

    private record AnchorDistance(boolean far, boolean veryFar) {
    }
}
