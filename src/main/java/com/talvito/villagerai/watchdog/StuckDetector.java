/*
 * Tracks one villager's movement across repeated tick calls and decides when a stall should count
 * as stuck or merit an early route correction. tick must run once per game tick before the query
 * methods, because isStuck and shouldTryProactiveRouteCorrection only read the counters it
 * maintains (stuckTickCounter, movementIntentTicks, badWorkstationApproachTicks). A stall counts
 * only while getMovementIntent reports an active intent, and the verdict then depends on failure
 * evidence read from brain memories, the field_5976 flag and nearby block shapes. Waiting at a
 * task target is excluded, and crowding flags from the caller stretch the wait before recovery.
 */
package com.talvito.villagerai.watchdog;

import com.talvito.villagerai.util.Logger;
import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.WorkstationUtil;

import java.util.Optional;

import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

/**
 * Detects when villagers are stuck and unable to move.
 *
 * A villager is considered stuck when it has an explicit movement intent, such
 * as WALK_TARGET or JOB_SITE, and its position doesn't meaningfully change for
 * a sustained period.
 */
public class StuckDetector {
    /**
     * The first tick measures distance from this initial value, so that tick's movement test
     * compares against it rather than a real earlier position.
     */
    private class_243 lastPosition = class_243.field_1353;
    /**
     * Consecutive ticks with an active intent where per-tick movement stayed at or below
     * MOVEMENT_THRESHOLD or a bad workstation approach was seen. It is zeroed on movement, on
     * intent loss and on reset.
     */
    private int stuckTickCounter = 0;
    /**
     * Changed only by recordPathfindAttempt and the reset paths, never by tick.
     */
    private int pathfindAttempts = 0;
    /**
     * Consecutive ticks with an active intent; both query methods ignore stalls until this reaches
     * INTENT_GRACE_TICKS.
     */
    private int movementIntentTicks = 0;
    private int badWorkstationApproachTicks = 0;
    /**
     * Reason string from the most recent tick, kept even when the intent went inactive;
     * resetCounters leaves it alone.
     */
    private String lastMovementIntent = "none";

    // 3-second threshold for stall warnings; recovery without strong evidence
    // waits for the longer stall thresholds below.
    public static final int STUCK_TICKS_THRESHOLD = 60;
    /**
     * 160 ticks, 8 seconds at the 20 ticks per second used by the log lines; the long-stall wait
     * when there is no failure evidence and no crowding.
     */
    private static final int LONG_STALL_RECOVERY_TICKS = 160;
    /**
     * 480 ticks (24 s); used when the caller reports harmless crowding and strong evidence is
     * missing.
     */
    private static final int CROWDED_LONG_STALL_RECOVERY_TICKS = 480;
    /**
     * 640 ticks (32 s); severeCrowding takes precedence over harmlessCrowding when choosing the
     * threshold.
     */
    private static final int SEVERE_CROWD_LONG_STALL_RECOVERY_TICKS = 640;
    /**
     * Stall debug lines fire when the counter is a multiple of 20, i.e. once per second of stall.
     */
    private static final int STALL_REASON_LOG_INTERVAL_TICKS = 20;
    /**
     * 35 ticks, below the 60-tick stuck threshold, so route correction can be tried before a stuck
     * verdict.
     */
    private static final int PROACTIVE_ROUTE_TICKS_THRESHOLD = 35;
    private static final int INTENT_GRACE_TICKS = 20;
    /**
     * Distance in blocks per tick; anything at or below this counts as no movement.
     */
    private static final double MOVEMENT_THRESHOLD = 0.03;
    /**
     * Used both for memory matching and as the radius at which a walk target counts as reached.
     */
    private static final double TASK_LOCATION_RADIUS = 2.0;
    private static final double MEETING_LOCATION_RADIUS = 3.0;
    private static final int STRICT_TASK_VERTICAL_TOLERANCE = 1;
    private static final int WORKSTATION_APPROACH_HORIZONTAL_RADIUS = 3;
    private static final int WORKSTATION_APPROACH_VERTICAL_RADIUS = 6;

    // For large-scale movement tracking
    private static final int LARGE_SCALE_TICKS = 200; // 10 seconds
    /**
     * Appears only in the large-scale log text; it does not influence any decision.
     */
    private static final double LARGE_SCALE_MIN_DISTANCE = 20.0;
    private class_243 largeScaleStartPos = class_243.field_1353;
    private int largeScaleTickCounter = 0;
    /**
     * False makes the next trackLargeScaleMovement call restart the window from the current
     * position.
     */
    private boolean largeScaleInitialized = false;

    /**
     * Reason doubles as the text stored in lastMovementIntent and printed in diagnostics.
     */
    private record MovementIntent(boolean active, String reason) {
    }

    /**
     * A null TaskData makes getMovementIntent fall back to isRecognizedBrainTarget.
     */
    public void tick(class_1308 villager) {
        tick(villager, null);
    }

    /**
     * Updates the bad-approach counter first, then either clears all stall state when there is no
     * intent, or advances the intent and stall counters. lastPosition is refreshed at the end of
     * both paths so the next tick measures one tick of movement.
     */
    public void tick(class_1308 villager, TaskData taskData) {
        class_243 currentPos = villager.method_19538();
        double distance = currentPos.method_1022(lastPosition);
        boolean badWorkstationApproach = villager instanceof class_1646 villagerEntity
                && isBadWorkstationApproach(villagerEntity);
        // Counted before the intent check, but the no-intent branch below zeroes it again, so it
        // only grows while an intent is active.
        badWorkstationApproachTicks = badWorkstationApproach ? badWorkstationApproachTicks + 1 : 0;

        MovementIntent intent = getMovementIntent(villager, taskData);
        // With no intent the villager is treated as idle by choice, so every counter restarts and
        // a later intent begins a fresh grace period.
        if (!intent.active()) {
            if (stuckTickCounter >= STUCK_TICKS_THRESHOLD) {
                VillagerDiagnostics.debug(villager, "Idle state cleared because villager has no movement intent");
            }
            movementIntentTicks = 0;
            stuckTickCounter = 0;
            badWorkstationApproachTicks = 0;
            largeScaleTickCounter = 0;
            largeScaleInitialized = false;
            lastMovementIntent = intent.reason();
            // Updating the position here keeps a walk that started while idle from showing up as
            // one large jump on the next tick.
            lastPosition = currentPos;
            return;
        }

        // Counted before the movement test, so the grace period runs whether or not the villager
        // is moving.
        movementIntentTicks++;
        lastMovementIntent = intent.reason();

        // Track large-scale movement
        trackLargeScaleMovement(villager, currentPos);

        // Check if villager is actually moving.
        if (distance > MOVEMENT_THRESHOLD && !badWorkstationApproach) {
            // Villager is moving, reset counter
            if (stuckTickCounter > 0) {
                // Logged only when a stall was in progress; the counter value is converted to
                // seconds at 20 ticks each.
                VillagerDiagnostics.debug(villager,
                    "RESUMED MOVEMENT after " + stuckTickCounter + " ticks (" + (stuckTickCounter / 20.0) +
                    "s). Distance moved: " + String.format("%.2f", distance) + " blocks");
            }
            stuckTickCounter = 0;
        } else {
            // Reached also when the villager did move but a bad workstation approach is active;
            // e.g. moving 0.5 blocks per tick near an unusable workstation still adds one stall
            // tick.
            stuckTickCounter++;
            if (stuckTickCounter % STALL_REASON_LOG_INTERVAL_TICKS == 0) {
                String extra = badWorkstationApproachTicks > 0
                        ? ". Bad workstation approach ticks: " + badWorkstationApproachTicks
                        : "";
                VillagerDiagnostics.debug(villager,
                    "STALLED for " + stuckTickCounter + " ticks (" + (stuckTickCounter / 20.0) +
                    "s). Intent: " + intent.reason() + ". Target: " + getTargetInfo(villager) +
                    ". Distance to last pos: " + String.format("%.2f", distance) + " blocks" + extra);
            }
        }

        // Must run on the active path too, otherwise distance would accumulate across ticks and
        // hide a stall.
        lastPosition = currentPos;
    }

    public boolean isStuck(class_1308 villager) {
        return isStuck(villager, null, false, false);
    }

    public boolean isStuck(class_1308 villager, boolean harmlessCrowding, boolean severeCrowding) {
        return isStuck(villager, null, harmlessCrowding, severeCrowding);
    }

    /**
     * Decision order: no intent or still in grace gives false; 60 ticks of bad workstation
     * approach gives true; under 60 stall ticks gives false; being at the task location gives
     * false. After that the failure evidence picks either an immediate verdict or a long-stall
     * wait.
     */
    public boolean isStuck(class_1308 villager, TaskData taskData, boolean harmlessCrowding, boolean severeCrowding) {
        MovementIntent intent = getMovementIntent(villager, taskData);
        if (!intent.active() || movementIntentTicks < INTENT_GRACE_TICKS) {
            return false;
        }

        // Checked before the stall counter because a villager shuffling near an unusable
        // workstation may keep moving and never build stuckTickCounter.
        if (badWorkstationApproachTicks >= STUCK_TICKS_THRESHOLD) {
            VillagerDiagnostics.warn(villager,
                "STUCK DETECTED - BAD_WORKSTATION_APPROACH for " +
                badWorkstationApproachTicks + " ticks (" + (badWorkstationApproachTicks / 20.0) +
                "s). Intent: " + intent.reason());
            return true;
        }

        if (stuckTickCounter < STUCK_TICKS_THRESHOLD) {
            return false;
        }

        // A villager idling at its current task target is waiting, not stuck.
        if (isAtTaskLocation(villager)) {
            // Logged only on one-second boundaries so a villager waiting at its target does not
            // flood the log every tick.
            if (stuckTickCounter % STALL_REASON_LOG_INTERVAL_TICKS == 0) {
                VillagerDiagnostics.debug(villager,
                    "Villager is idle at its current task target - not marking as stuck");
            }
            return false;
        }

        boolean failureEvidence = hasFailureEvidence(villager);
        boolean strongFailureEvidence = hasStrongFailureEvidence(villager);
        // The long wait applies when there is no evidence at all, or when crowding is harmless and
        // only weak evidence exists. Example: field_5976 set but no blocked approach,
        // harmlessCrowding true: strong evidence is false, so the villager waits.
        boolean shouldWaitForLongStall = !failureEvidence || (harmlessCrowding && !strongFailureEvidence);
        if (shouldWaitForLongStall) {
            // Example: harmlessCrowding true, severeCrowding false, stuckTickCounter 200 gives a
            // threshold of 480 and returns false until 280 more stalled ticks.
            int longStallThreshold = severeCrowding
                    ? SEVERE_CROWD_LONG_STALL_RECOVERY_TICKS
                    : (harmlessCrowding ? CROWDED_LONG_STALL_RECOVERY_TICKS : LONG_STALL_RECOVERY_TICKS);
            if (stuckTickCounter >= longStallThreshold) {
                VillagerDiagnostics.warn(villager,
                    "STUCK DETECTED after long stall without strong blocked-path evidence - Idle time: " +
                    stuckTickCounter + " ticks (" + (stuckTickCounter / 20.0) + "s). Intent: " + intent.reason());
                return true;
            }
            if (stuckTickCounter % STALL_REASON_LOG_INTERVAL_TICKS == 0) {
                VillagerDiagnostics.debug(villager,
                    "Villager is stalled but has no strong blocked-path evidence - waiting for long-stall threshold");
            }
            return false;
        }

        // Reached only with failure evidence that is either strong or not excused by harmless
        // crowding, at 60 or more stall ticks.
        VillagerDiagnostics.warn(villager,
            "STUCK DETECTED - Idle time: " + stuckTickCounter + " ticks (" +
            (stuckTickCounter / 20.0) + "s). Intent: " + intent.reason() +
            ". Total pathfind attempts: " + pathfindAttempts);
        return true;
    }

    public boolean shouldTryProactiveRouteCorrection(class_1308 villager) {
        return shouldTryProactiveRouteCorrection(villager, null, false);
    }

    public boolean shouldTryProactiveRouteCorrection(class_1308 villager, boolean harmlessCrowding) {
        return shouldTryProactiveRouteCorrection(villager, null, harmlessCrowding);
    }

    /**
     * Two routes lead to true: a bad workstation approach lasting 35 ticks, or 35 stall ticks with
     * failure evidence. Either way the grace period, an active intent and not being at the task
     * location are required, and harmless crowding demands strong evidence.
     */
    public boolean shouldTryProactiveRouteCorrection(class_1308 villager, TaskData taskData, boolean harmlessCrowding) {
        MovementIntent intent = getMovementIntent(villager, taskData);
        // The bad-approach route uses its own counter, so it can fire while stuckTickCounter stays
        // low because the villager keeps moving.
        if (badWorkstationApproachTicks >= PROACTIVE_ROUTE_TICKS_THRESHOLD
                && movementIntentTicks >= INTENT_GRACE_TICKS
                && intent.active()
                && !isAtTaskLocation(villager)) {
            // With harmless crowding only strong evidence justifies rerouting; without crowding
            // the bad approach alone is enough.
            return !harmlessCrowding || hasStrongFailureEvidence(villager);
        }
        if (stuckTickCounter < PROACTIVE_ROUTE_TICKS_THRESHOLD
                || movementIntentTicks < INTENT_GRACE_TICKS) {
            return false;
        }

        // Computed before the crowding check; with harmless crowding and strong evidence it is
        // also true, because every case that makes hasStrongFailureEvidence true also satisfies
        // hasFailureEvidence.
        boolean failureEvidence = hasFailureEvidence(villager);
        if (harmlessCrowding && !hasStrongFailureEvidence(villager)) {
            return false;
        }

        return intent.active() && !isAtTaskLocation(villager) && failureEvidence;
    }

    /**
     * Counts ticks, not milliseconds; see getIdleTime for the converted value.
     */
    public int getStuckDuration() {
        return stuckTickCounter;
    }

    public String getLastMovementIntent() {
        return lastMovementIntent;
    }

    public boolean hasActiveMovementIntent(class_1308 villager) {
        return hasActiveMovementIntent(villager, null);
    }

    public boolean hasActiveMovementIntent(class_1308 villager, TaskData taskData) {
        return getMovementIntent(villager, taskData).active();
    }

    /**
     * Exposes the weak evidence test only; the strong variant stays private.
     */
    public boolean hasBlockedPathEvidence(class_1308 villager) {
        return hasFailureEvidence(villager);
    }

    /**
     * False when there is no current navigation path. Otherwise the path is kept when a block with
     * one of the connector tags lies nearby, or when strong failure evidence is absent.
     */
    public boolean shouldProtectActiveVanillaPath(class_1308 villager) {
        if (villager.method_5942() == null || villager.method_5942().method_6345() == null) {
            return false;
        }

        if (isOnUsefulConnector(villager)) {
            return true;
        }

        return !hasStrongFailureEvidence(villager);
    }

    /**
     * Callers decide what counts as an attempt; the counter has no upper bound here.
     */
    public void recordPathfindAttempt() {
        pathfindAttempts++;
        Logger.debug("Pathfinding attempt #" + pathfindAttempts);
    }

    public void resetPathfindAttempts() {
        Logger.debug("Resetting pathfind attempts (was " + pathfindAttempts + ")");
        pathfindAttempts = 0;
    }

    /**
     * True from the sixth recorded attempt on, since the test is strictly greater than 5.
     */
    public boolean hasTooManyPathfindAttempts() {
        return pathfindAttempts > 5;
    }

    /**
     * Leaves lastPosition unchanged, so the next tick measures distance from the last position
     * tick saw.
     */
    public void reset() {
        Logger.info("Resetting StuckDetector - Previous stuck duration: " + stuckTickCounter +
            " ticks, Pathfind attempts: " + pathfindAttempts + ", Last intent: " + lastMovementIntent);
        resetCounters();
    }

    /**
     * Re-anchoring lastPosition to the villager's current position keeps the next tick from
     * counting movement made since the last tick call.
     */
    public void reset(class_1308 villager) {
        VillagerDiagnostics.info(villager,
            "Resetting StuckDetector - Previous stuck duration: " + stuckTickCounter +
            " ticks, Pathfind attempts: " + pathfindAttempts + ", Last intent: " + lastMovementIntent);
        lastPosition = villager.method_19538();
        resetCounters();
    }

    /**
     * lastMovementIntent, lastPosition and largeScaleStartPos are left alone; clearing
     * largeScaleInitialized makes the next window start fresh.
     */
    private void resetCounters() {
        stuckTickCounter = 0;
        pathfindAttempts = 0;
        movementIntentTicks = 0;
        badWorkstationApproachTicks = 0;
        largeScaleTickCounter = 0;
        largeScaleInitialized = false;
    }

    /**
     * Gets the time the villager has been idle in milliseconds.
     * @return Idle time in milliseconds, or 0 if moving
     */
    public long getIdleTime() {
        // The long literal keeps the product in long arithmetic; 60 ticks gives 3000 ms.
        return stuckTickCounter * 50L; // 50ms per tick
    }

    /**
     * Logs the distance moved over larger time windows.
     */
    private void trackLargeScaleMovement(class_1308 villager, class_243 currentPos) {
        // The first call of a window only records the start position and does not count a tick.
        if (!largeScaleInitialized) {
            largeScaleStartPos = currentPos;
            largeScaleTickCounter = 0;
            largeScaleInitialized = true;
            return;
        }

        largeScaleTickCounter++;

        // Purely diagnostic: after 200 counted ticks it logs straight-line displacement and starts
        // the next window from here.
        if (largeScaleTickCounter >= LARGE_SCALE_TICKS) {
            // Check if villager has moved appropriate distance in 10 seconds
            double largeScaleDistance = currentPos.method_1022(largeScaleStartPos);

            VillagerDiagnostics.debug(villager,
                "LARGE SCALE CHECK: Moved " + String.format("%.2f", largeScaleDistance) +
                " blocks in 10 seconds. Min expected while pathing: " + LARGE_SCALE_MIN_DISTANCE);

            // Reset for next measurement
            largeScaleStartPos = currentPos;
            largeScaleTickCounter = 0;
        }
    }

    /**
     * Checks run in order: a non-villager never has an intent, a bad workstation approach always
     * counts as active, and a walk target (field_18445 memory) counts only when classified as
     * recognized. A walk target that matches no known task leaves the intent inactive, so
     * wandering is never tracked as a stall.
     */
    private MovementIntent getMovementIntent(class_1308 villager, TaskData taskData) {
        if (!(villager instanceof class_1646 villagerEntity)) {
            return new MovementIntent(false, "no villager brain");
        }

        class_4095<class_1646> brain = villagerEntity.method_18868();
        if (isBadWorkstationApproach(villagerEntity)) {
            return new MovementIntent(true, "BAD_WORKSTATION_APPROACH");
        }

        Optional<class_4142> walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent()) {
            class_2338 target = walkTarget.get().method_19094().method_18989();
            // Use the task's own target classification when task data is given.
            boolean recognized = taskData != null
                    ? taskData.isRecognizedMovementTarget(villagerEntity, target)
                    : isRecognizedBrainTarget(villagerEntity, target);
            if (recognized) {
                // This only picks the reason text; the intent is active either way.
                boolean vanillaNavigationActive = villager.method_5942() != null
                        && villager.method_5942().method_6345() != null;
                String reason = vanillaNavigationActive
                        ? "classified navigation path active"
                        : "WALK_TARGET " + target;
                return new MovementIntent(true, reason);
            }
        }

        return new MovementIntent(false, "no active movement target");
    }

    /**
     * A target is recognized when it lies within radius of one of four brain memories in the
     * villager's own world; the field_18440 memory gets the wider MEETING_LOCATION_RADIUS.
     */
    private boolean isRecognizedBrainTarget(class_1646 villager, class_2338 target) {
        class_4095<class_1646> brain = villager.method_18868();
        return memoryMatchesTarget(villager, brain, class_4140.field_18438, target, TASK_LOCATION_RADIUS)
                || memoryMatchesTarget(villager, brain, class_4140.field_18439, target, TASK_LOCATION_RADIUS)
                || memoryMatchesTarget(villager, brain, class_4140.field_25160, target, TASK_LOCATION_RADIUS)
                || memoryMatchesTarget(villager, brain, class_4140.field_18440, target, MEETING_LOCATION_RADIUS);
    }

    /**
     * Empty when the memory is absent, stored for another world, or fails method_19771 with the
     * given radius against the target.
     */
    private boolean memoryMatchesTarget(class_1646 villager, class_4095<class_1646> brain,
                                        class_4140<class_4208> memoryType, class_2338 target, double radius) {
        return getMemory(brain, memoryType)
                .filter(memory -> memory.comp_2207().equals(villager.method_37908().method_27983()))
                .map(class_4208::comp_2208)
                .filter(pos -> pos.method_19771(target, radius))
                .isPresent();
    }

    /**
     * Any one signal is enough: the field_5976 flag, a field_19293 memory, a blocked block ahead
     * or a bad workstation approach.
     */
    private boolean hasFailureEvidence(class_1308 villager) {
        if (villager.field_5976) {
            return true;
        }

        if (!(villager instanceof class_1646 villagerEntity)) {
            return false;
        }

        class_4095<class_1646> brain = villagerEntity.method_18868();
        if (getMemory(brain, class_4140.field_19293).isPresent()) {
            return true;
        }

        return isFacingBlockedApproach(villagerEntity) || isBadWorkstationApproach(villagerEntity);
    }

    /**
     * A blocked block ahead only counts when backed by field_5976 or a field_19293 memory, and a
     * bad workstation approach only after 35 ticks of it. For other mob types the field_5976 flag
     * alone decides.
     */
    private boolean hasStrongFailureEvidence(class_1308 villager) {
        if (villager instanceof class_1646 villagerEntity) {
            class_4095<class_1646> brain = villagerEntity.method_18868();
            boolean cantReach = getMemory(brain, class_4140.field_19293).isPresent();
            boolean blockedApproach = isFacingBlockedApproach(villagerEntity);
            boolean badWorkstationApproach = isBadWorkstationApproach(villagerEntity);

            return (blockedApproach && (villager.field_5976 || cantReach))
                    || (badWorkstationApproach && badWorkstationApproachTicks >= PROACTIVE_ROUTE_TICKS_THRESHOLD);
        }

        return villager.field_5976;
    }

    /**
     * Looks one block toward the walk target along the dominant horizontal axis and tests that
     * block and its method_10084 neighbour; targets within TASK_LOCATION_RADIUS are never reported
     * as blocked.
     */
    private boolean isFacingBlockedApproach(class_1646 villager) {
        Optional<class_4142> walkTarget = getMemory(villager.method_18868(), class_4140.field_18445);
        if (walkTarget.isEmpty()) {
            return false;
        }

        class_2338 current = villager.method_24515();
        class_2338 target = walkTarget.get().method_19094().method_18989();
        if (current.method_19771(target, TASK_LOCATION_RADIUS)) {
            return false;
        }

        class_2350 direction = getHorizontalDirection(current, target);
        class_2338 front = current.method_10093(direction);
        return isBlockingApproach(villager.method_37908(), front)
                || isBlockingApproach(villager.method_37908(), front.method_10084());
    }

    /**
     * A block blocks when its method_26220 shape does not report method_1110, unless it carries
     * tag field_15495 or field_52288; those two tags are also among the connector tags.
     */
    private boolean isBlockingApproach(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return !state.method_26220(world, pos).method_1110()
                && !state.method_26164(class_3481.field_15495)
                && !state.method_26164(class_3481.field_52288);
    }

    /**
     * Scans the box from method_25996 with extents 2, 1, 2 around the villager and stops at the
     * first block carrying any of the four tags.
     */
    private boolean isOnUsefulConnector(class_1308 villager) {
        class_1937 world = villager.method_37908();
        class_2338 current = villager.method_24515();

        for (class_2338 pos : class_2338.method_25996(current, 2, 1, 2)) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26164(class_3481.field_15459)
                    || state.method_26164(class_3481.field_15469)
                    || state.method_26164(class_3481.field_15495)
                    || state.method_26164(class_3481.field_52288)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run from most specific to least: a method_6113 villager, then the walk target, then
     * the field_18438, job-site, potential job-site and field_18440 memories, then the field_19007
     * bed. The first match decides, and each check rejects obstructed or unusable targets.
     */
    private boolean isAtTaskLocation(class_1308 villager) {
        // Global memories only count when the villager is close to them and the
        // approach is not obstructed.
        if (villager.method_6113()) {
            return true;
        }

        if (!(villager instanceof class_1646 villagerEntity)) {
            return false;
        }

        class_4095<class_1646> brain = villagerEntity.method_18868();
        class_2338 current = villager.method_24515();

        Optional<class_4142> walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent()) {
            class_2338 target = walkTarget.get().method_19094().method_18989();
            if (current.method_19771(target, TASK_LOCATION_RADIUS)) {
                // During method_23886 a bed walk target only counts once arrival is confirmed, so
                // a villager stalled beside an unreachable bed is still tracked.
                if (isNightBedTarget(villagerEntity, target)) {
                    return isConfirmedNightBedArrival(villagerEntity, target);
                }

                // Standing near a workstation that cannot be used is not arrival, which lets the
                // bad-approach logic in isStuck take over.
                if (isBadWorkstationApproach(villagerEntity, target)) {
                    return false;
                }

                // Beds and compatible workstations must be within one block vertically; e.g.
                // standing two blocks below a workstation is not arrival even inside the radius.
                if (isStrictVerticalTaskTarget(villagerEntity, target) && !isWithinVerticalTaskTolerance(current, target)) {
                    return false;
                }

                return !isNearTargetObstructed(villagerEntity, target, TASK_LOCATION_RADIUS);
            }
        }

        if (isSafelyNearGlobalPos(villagerEntity, current, getMemory(brain, class_4140.field_18438))) {
            return !villagerEntity.method_37908().method_23886()
                    || isConfirmedNightBedArrival(villagerEntity, getMemory(brain, class_4140.field_18438).get().comp_2208());
        }

        Optional<class_4208> jobSite = getMemory(brain, class_4140.field_18439);
        // A job site counts only when nearby, unobstructed and not flagged as a bad approach.
        if (isSafelyNearGlobalPos(villagerEntity, current, jobSite)
                && jobSite.filter(job -> !isBadWorkstationApproach(villagerEntity, job.comp_2208())).isPresent()) {
            return true;
        }

        Optional<class_4208> potentialJobSite = getMemory(brain, class_4140.field_25160);
        if (isSafelyNearGlobalPos(villagerEntity, current, potentialJobSite)
                && potentialJobSite.filter(job -> !isBadWorkstationApproach(villagerEntity, job.comp_2208())).isPresent()) {
            return true;
        }

        // This overload passes Integer.MAX_VALUE, so height differences are ignored for the wider
        // meeting radius.
        if (isSafelyNearGlobalPos(villagerEntity, current, getMemory(brain, class_4140.field_18440), MEETING_LOCATION_RADIUS)) {
            return true;
        }

        // This memory holds a plain position with no world key, so no world check applies;
        // vertical tolerance and the night confirmation are applied by hand.
        Optional<class_2338> nearestBed = getMemory(brain, class_4140.field_19007);
        if (nearestBed.isPresent()
                && current.method_19771(nearestBed.get(), TASK_LOCATION_RADIUS)
                && isWithinVerticalTaskTolerance(current, nearestBed.get())
                && (!villagerEntity.method_37908().method_23886() || isConfirmedNightBedArrival(villagerEntity, nearestBed.get()))
                && !isNearTargetObstructed(villagerEntity, nearestBed.get(), TASK_LOCATION_RADIUS)) {
            return true;
        }

        return false;
    }

    /**
     * Workstation compatibility comes from the villager's profession as given by
     * method_7231().method_16924().
     */
    private boolean isStrictVerticalTaskTarget(class_1646 villager, class_2338 target) {
        class_2680 state = villager.method_37908().method_8320(target);
        return state.method_26164(class_3481.field_16443)
                || WorkstationUtil.isCompatibleWorkstation(villager.method_7231().method_16924(), state);
    }

    /**
     * Tests three possible targets in turn: walk target, job site and potential job site; the last
     * two only when stored for the villager's current world.
     */
    private boolean isBadWorkstationApproach(class_1646 villager) {
        class_4095<class_1646> brain = villager.method_18868();
        Optional<class_4142> walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent()
                && isBadWorkstationApproach(villager, walkTarget.get().method_19094().method_18989())) {
            return true;
        }

        Optional<class_4208> jobSite = getMemory(brain, class_4140.field_18439);
        if (jobSite.isPresent()
                && jobSite.get().comp_2207().equals(villager.method_37908().method_27983())
                && isBadWorkstationApproach(villager, jobSite.get().comp_2208())) {
            return true;
        }

        Optional<class_4208> potentialJobSite = getMemory(brain, class_4140.field_25160);
        return potentialJobSite.isPresent()
                && potentialJobSite.get().comp_2207().equals(villager.method_37908().method_27983())
                && isBadWorkstationApproach(villager, potentialJobSite.get().comp_2208());
    }

    /**
     * Only a workstation compatible with the villager's profession, within the approach envelope
     * and without valid access can be bad. Example: villager at (0,64,0), workstation at (2,64,1):
     * envelope 4+1=5 ≤ 9, access fails because the distance is not 1, so the result depends on
     * height, obstruction and open exits.
     */
    private boolean isBadWorkstationApproach(class_1646 villager, class_2338 target) {
        class_1937 world = villager.method_37908();
        class_2680 targetState = world.method_8320(target);
        if (!WorkstationUtil.isCompatibleWorkstation(villager.method_7231().method_16924(), targetState)) {
            return false;
        }

        class_2338 current = villager.method_24515();
        // Ignore workstation targets that are not near the villager's current position.
        if (!isWithinWorkstationApproachEnvelope(current, target)) {
            return false;
        }

        if (isValidWorkstationAccess(world, current, target)) {
            return false;
        }

        int horizontalDistance = Math.abs(current.method_10263() - target.method_10263())
                + Math.abs(current.method_10260() - target.method_10260());
        // Adjacent yet without valid access (e.g. no standable floor) is always bad, because the
        // villager is as close as it can get.
        if (horizontalDistance == 1) {
            return true;
        }

        return Math.abs(current.method_10264() - target.method_10264()) > 1
                || isNearTargetObstructed(villager, target, WORKSTATION_APPROACH_HORIZONTAL_RADIUS)
                || hasFewOpenExits(world, current);
    }

    /**
     * Valid access needs a height difference of at most one, a standable current position, and an
     * orthogonally adjacent target whose front block and head-level block are either the target
     * itself or not blocking.
     */
    private boolean isValidWorkstationAccess(class_1937 world, class_2338 current, class_2338 target) {
        if (Math.abs(current.method_10264() - target.method_10264()) > 1) {
            return false;
        }

        if (!isStandableAt(world, current)) {
            return false;
        }

        int horizontalDistance = Math.abs(current.method_10263() - target.method_10263())
                + Math.abs(current.method_10260() - target.method_10260());
        if (horizontalDistance != 1) {
            return false;
        }

        class_2350 direction = getHorizontalDirection(current, target);
        class_2338 front = current.method_10093(direction);
        class_2338 frontHead = front.method_10084();
        // Comparing with the target first lets the workstation's own shape count as reachable
        // rather than as a wall.
        return front.equals(target)
                || (!isBlockingApproach(world, front)
                && (frontHead.equals(target.method_10084()) || !isBlockingApproach(world, frontHead)));
    }

    /**
     * Both the feet and method_10084 blocks must be free, and the method_10074 floor must be a
     * non-empty state with method_15769 fluid and a shape that does not report method_1110.
     */
    private boolean isStandableAt(class_1937 world, class_2338 feetPos) {
        if (isBlockingApproach(world, feetPos) || isBlockingApproach(world, feetPos.method_10084())) {
            return false;
        }

        class_2338 floorPos = feetPos.method_10074();
        class_2680 floor = world.method_8320(floorPos);
        return !floor.method_26215()
                && floor.method_26227().method_15769()
                && !floor.method_26220(world, floorPos).method_1110();
    }

    /**
     * Counts standable neighbours among the field_11062 directions; zero or one open exit counts
     * as few.
     */
    private boolean hasFewOpenExits(class_1937 world, class_2338 feetPos) {
        int openExits = 0;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 adjacent = feetPos.method_10093(direction);
            if (isStandableAt(world, adjacent)) {
                openExits++;
            }
        }

        return openExits < 2;
    }

    private boolean isWithinVerticalTaskTolerance(class_2338 current, class_2338 target) {
        return Math.abs(current.method_10264() - target.method_10264()) <= STRICT_TASK_VERTICAL_TOLERANCE;
    }

    /**
     * Static and package-visible, null-safe, and uses a squared circle of radius 3: dx=2, dz=2
     * gives 8 and passes, dx=3, dz=1 gives 10 and fails.
     */
    static boolean isWithinWorkstationApproachEnvelope(class_2338 current, class_2338 target) {
        if (current == null || target == null
                || Math.abs(current.method_10264() - target.method_10264()) > WORKSTATION_APPROACH_VERTICAL_RADIUS) {
            return false;
        }

        int dx = current.method_10263() - target.method_10263();
        int dz = current.method_10260() - target.method_10260();
        int horizontalRadius = WORKSTATION_APPROACH_HORIZONTAL_RADIUS;
        return (dx * dx) + (dz * dz) <= (horizontalRadius * horizontalRadius);
    }

    private boolean isNightBedTarget(class_1646 villager, class_2338 target) {
        return villager.method_37908().method_23886()
                && villager.method_37908().method_8320(target).method_26164(class_3481.field_16443);
    }

    /**
     * The field_18438 memory must lie in the villager's world and within 1.5 of the bed, and the
     * field_19293 memory must be absent.
     */
    private boolean isConfirmedNightBedArrival(class_1646 villager, class_2338 bed) {
        // Sleeping confirms arrival; otherwise HOME must be at this bed and the
        // walk target must not be flagged as unreachable.
        if (villager.method_6113()) {
            return true;
        }

        return getMemory(villager.method_18868(), class_4140.field_18438)
                .filter(home -> home.comp_2207().equals(villager.method_37908().method_27983()))
                .filter(home -> home.comp_2208().method_19771(bed, 1.5))
                .isPresent()
                && getMemory(villager.method_18868(), class_4140.field_19293).isEmpty();
    }

    private boolean isSafelyNearGlobalPos(class_1646 villager, class_2338 current, Optional<class_4208> target) {
        return isSafelyNearGlobalPos(villager, current, target, TASK_LOCATION_RADIUS, STRICT_TASK_VERTICAL_TOLERANCE);
    }

    private boolean isSafelyNearGlobalPos(class_1646 villager, class_2338 current, Optional<class_4208> target, double radius) {
        return isSafelyNearGlobalPos(villager, current, target, radius, Integer.MAX_VALUE);
    }

    /**
     * Requires a present, same-world memory within radius, a height difference no larger than
     * maxVerticalDistance, and no obstruction toward it.
     */
    private boolean isSafelyNearGlobalPos(class_1646 villager, class_2338 current,
                                          Optional<class_4208> target, double radius, int maxVerticalDistance) {
        if (!isNearGlobalPos(villager, current, target, radius)) {
            return false;
        }

        if (Math.abs(current.method_10264() - target.get().comp_2208().method_10264()) > maxVerticalDistance) {
            return false;
        }

        return !isNearTargetObstructed(villager, target.get().comp_2208(), radius);
    }

    private boolean isNearGlobalPos(class_1646 villager, class_2338 current, Optional<class_4208> target) {
        return isNearGlobalPos(villager, current, target, TASK_LOCATION_RADIUS);
    }

    private boolean isNearGlobalPos(class_1646 villager, class_2338 current, Optional<class_4208> target, double radius) {
        return target.isPresent()
                && target.get().comp_2207().equals(villager.method_37908().method_27983())
                && current.method_19771(target.get().comp_2208(), radius);
    }

    /**
     * Obstruction is reported only alongside failure evidence (field_5976 or a field_19293
     * memory), so a plain blocked-looking front never counts on its own.
     */
    private boolean isNearTargetObstructed(class_1646 villager, class_2338 target, double radius) {
        class_2338 current = villager.method_24515();
        if (!current.method_19771(target, radius)) {
            return false;
        }

        class_4095<class_1646> brain = villager.method_18868();
        boolean hasFailureEvidence = villager.field_5976
                || getMemory(brain, class_4140.field_19293).isPresent();
        if (!hasFailureEvidence) {
            return false;
        }

        // With the target in the same column, only a target above matters, and the block given by
        // method_10086(2) decides.
        if (current.method_10263() == target.method_10263() && current.method_10260() == target.method_10260()) {
            return target.method_10264() > current.method_10264()
                    && isBlockingApproach(villager.method_37908(), current.method_10086(2));
        }

        class_2350 direction = getHorizontalDirection(current, target);
        class_2338 front = current.method_10093(direction);
        class_2338 frontHead = front.method_10084();
        // A block equal to the target is skipped so the target itself does not count as its own
        // obstruction.
        return (!front.equals(target) && isBlockingApproach(villager.method_37908(), front))
                || (!frontHead.equals(target) && isBlockingApproach(villager.method_37908(), frontHead));
    }

    /**
     * Ties go to the x axis; e.g. dx=2, dz=-2 gives field_11034, and identical positions also give
     * field_11034.
     */
    private class_2350 getHorizontalDirection(class_2338 from, class_2338 to) {
        int dx = to.method_10263() - from.method_10263();
        int dz = to.method_10260() - from.method_10260();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        }

        return dz >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    private String getTargetInfo(class_1308 villager) {
        if (villager.method_5942() != null && villager.method_5942().method_6345() != null) {
            return "Navigation in progress";
        }

        if (villager instanceof class_1646 villagerEntity) {
            class_4095<class_1646> brain = villagerEntity.method_18868();
            Optional<class_4142> walkTarget = getMemory(brain, class_4140.field_18445);
            if (walkTarget.isPresent()) {
                return "Walk target " + walkTarget.get().method_19094().method_18989();
            }
        }

        return "No active navigation";
    }

    /**
     * Treats a null return from the brain as an empty memory so callers can chain Optional calls
     * freely.
     */
    private static <T> Optional<T> getMemory(class_4095<class_1646> brain, class_4140<T> type) {
        Optional<T> memory = brain.method_46873(type);
        return memory == null ? Optional.empty() : memory;
    }
}
