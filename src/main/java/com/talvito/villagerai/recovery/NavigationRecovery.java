/*
 * Recovers navigation for a stuck villager and tracks whether that recovery is working.
 * attemptRecovery and attemptRouteCorrection try candidates in a fixed order: a fresh direct route
 * to the task's authoritative target, an anchor access point, a vertical escape, a near-target
 * approach, an alternate waypoint, and finally a village fallback. The chosen position is written
 * as the brain's walk target (field_18445) and opens a recovery lease. tickRecoveryLease must then
 * run every tick to measure progress, advance through up to four further route stages and end the
 * lease as PROGRESSED, FAILED or CANCELLED. Lease fields, attempt count, cooldown ages and the
 * navigation-adjusted flag are instance state shared by all these calls. When the optional
 * performance governor reports skipped path checks, searches pause rather than record route
 * failures.
 */
package com.talvito.villagerai.recovery;

import com.talvito.villagerai.navigation.AnchorAccessAnalyzer;
import com.talvito.villagerai.navigation.ProgressiveRoutePlanner;
import com.talvito.villagerai.navigation.RouteFailureMemory;
import com.talvito.villagerai.util.Logger;
import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

/**
 * Handles navigation recovery when villagers get stuck.
 * Implements multiple recovery strategies.
 */
public class NavigationRecovery {
    /**
     * Counts recoveries and corrections that started movement; it sets the recovery level, adds to
     * the stage route level and weights failure records, and is zeroed by reset or panic
     * cancellation.
     */
    private int recoveryAttempts;
    /**
     * Entity age (field_6012) of the last attemptRecovery that started movement; Integer.MIN_VALUE
     * means none, which turns the cooldown off.
     */
    private int lastRecoveryAge;
    /**
     * Entity age of the last route correction, set on success and also when a correction finds
     * nothing, so a failed search still waits out its cooldown.
     */
    private int lastRouteCorrectionAge;
    /**
     * True once method_23964 has changed the navigation range multiplier;
     * resetNavigationAdjustment undoes it with method_23965 and clears the flag.
     */
    private boolean navigationAdjusted;
    private final ProgressiveRoutePlanner routePlanner;
    private final AnchorAccessAnalyzer accessAnalyzer;
    /**
     * Caps the recovery level, so the multiplier in attemptRecovery tops out at 1 + 5 * 0.5 = 3.5.
     */
    private static final int MAX_RECOVERY_LEVEL = 5;
    private static final int RECOVERY_COOLDOWN_TICKS = 30;
    private static final int ROUTE_CORRECTION_COOLDOWN_TICKS = 24;
    /**
     * A lease fails after this many ticks without measured progress; each measured progress
     * restarts the count.
     */
    private static final int RECOVERY_LEASE_TIMEOUT_TICKS = 100;
    /**
     * Total lease lifetime per stage, counted from beginRecoveryLeaseStage whether or not progress
     * is being made.
     */
    private static final int RECOVERY_LEASE_HARD_TIMEOUT_TICKS = 600;
    /**
     * Highest stage index; stages run 0 to 4, and an arrival at stage 4 that is not a valid final
     * access fails the lease.
     */
    private static final int MAX_RECOVERY_ROUTE_STAGES = 4;
    /**
     * Minimum movement, in blocks, that counts as progress for the lease timeout.
     */
    private static final double RECOVERY_MIN_PROGRESS = 0.5D;
    /**
     * Matching route failures, when access also failed, needed before a core anchor is marked
     * temporarily unreachable.
     */
    private static final int UNREACHABLE_ANCHOR_FAILURE_THRESHOLD = 5;
    /**
     * How long, in ticks, a suppressed core anchor stays marked unreachable in TaskData.
     */
    private static final int UNREACHABLE_ANCHOR_COOLDOWN_TICKS = 1800;
    private static final int SOCIAL_FALLBACK_RADIUS = 16;
    private static final int SOCIAL_STAND_RADIUS = 3;
    private static final int VILLAGE_FALLBACK_RADIUS = 32;
    private static final int VILLAGE_FALLBACK_SEARCH_RADIUS = 6;
    private static final int HOSTILE_AVOID_RADIUS = 10;
    private static final double ACTIVE_DANGER_RADIUS = 22.0D;
    private static final double VERY_CLOSE_THREAT_DISTANCE = 4.0D;
    private static final float ASSISTED_ROUTE_SPEED = 0.55f;
    /**
     * Waypoint of the current lease stage; a non-null value is the sole test for an active lease.
     */
    private class_2338 recoveryLeaseTarget;
    /**
     * Target the whole lease is heading for; it stays fixed while stages advance and is the
     * position charged with failures.
     */
    private class_2338 recoveryLeaseFinalTarget;
    /**
     * Position and distance baseline for progress; both move forward on each measured progress, so
     * progress is measured step by step, not from the lease start.
     */
    private class_243 recoveryLeaseStartPos;
    private double recoveryLeaseStartDistance;
    /**
     * Integer.MIN_VALUE marks no active lease for both ages.
     */
    private int recoveryLeaseStartAge = Integer.MIN_VALUE;
    private int recoveryLeaseLastProgressAge = Integer.MIN_VALUE;
    /**
     * Fewest remaining path nodes seen since the last baseline; Integer.MAX_VALUE means no sample
     * yet, so the first sample never counts as progress.
     */
    private int recoveryLeaseBestRemainingNodes = Integer.MAX_VALUE;
    private int recoveryLeaseStage;
    private String recoveryLeaseReason = "none";

    public NavigationRecovery() {
        this.recoveryAttempts = 0;
        // Starting cooldown ages at Integer.MIN_VALUE lets the first attempt through at once.
        this.lastRecoveryAge = Integer.MIN_VALUE;
        this.lastRouteCorrectionAge = Integer.MIN_VALUE;
        this.navigationAdjusted = false;
        this.routePlanner = new ProgressiveRoutePlanner();
        this.accessAnalyzer = new AnchorAccessAnalyzer();
    }

    /**
     * Attempts to recover navigation for a stuck villager.
     * Progressively tries different strategies with increasing aggression.
     *
     * @return true if recovery movement was started, false otherwise
     */
    public boolean attemptRecovery(class_1308 entity, TaskData taskData) {
        // Without route failure memory applyProgressiveWaypoint cannot run, so this overload can
        // only start a lease through the restored authoritative walk target.
        return attemptRecovery(entity, taskData, null, null);
    }

    public boolean attemptRecovery(class_1308 entity, TaskData taskData, RouteFailureMemory routeFailures) {
        return attemptRecovery(entity, taskData, routeFailures, null);
    }

    /**
     * Full recovery path: throttle, widen and stop navigation, restore saved task memory, then try
     * to open a lease; the attempt counter and cooldown move only when a lease was opened.
     */
    public boolean attemptRecovery(class_1308 entity, TaskData taskData, RouteFailureMemory routeFailures, VillagerPerformanceGovernor perf) {
        // An active lease blocks a new attempt so its target, baseline and stage are not
        // overwritten mid-route.
        if (hasActiveRecoveryLease() || isCooldownActive(entity.field_6012, this.lastRecoveryAge, RECOVERY_COOLDOWN_TICKS)) {
            VillagerDiagnostics.debug(entity, "Recovery cooldown active - skipping recovery attempt");
            return false;
        }

        // Level is one above the attempts made so far, capped at 5: 0 attempts gives level 1, 7
        // attempts gives level 5.
        int nextLevel = Math.min(recoveryAttempts + 1, MAX_RECOVERY_LEVEL);
        VillagerDiagnostics.warn(entity, "ATTEMPTING RECOVERY #" + (recoveryAttempts + 1) + " (level " + nextLevel + ")");

        if (entity.method_5942() != null) {
            // Level 1 gives 1.5, level 3 gives 2.5, level 5 gives 3.5.
            float multiplier = 1.0f + (nextLevel * 0.5f);
            VillagerDiagnostics.debug(entity, "Expanding navigation range multiplier to " + multiplier);
            entity.method_5942().method_23964(multiplier);
            this.navigationAdjusted = true;

            VillagerDiagnostics.debug(entity, "Stopping current navigation so vanilla can repath");
            entity.method_5942().method_6340();
        }

        if (entity.method_5962() != null) {
            VillagerDiagnostics.debug(entity, "Clearing stale movement control");
            // Setting the move target to the entity's own position at speed 0 drops any movement
            // left from the stuck path.
            entity.method_5962().method_6239(entity.method_23317(), entity.method_23318(), entity.method_23321(), 0.0D);
        }

        // Restoring first lets getAuthoritativeNavigationTarget and the walk-target match below
        // see the saved targets.
        restoreTaskMemory(entity, taskData);
        boolean assisted = applyProgressiveWaypoint(entity, taskData, routeFailures, nextLevel, perf);
        // When no waypoint was applied but the restored walk target already matches the
        // authoritative target, a lease on that target still counts as recovery.
        if (!assisted && entity instanceof class_1646 villager && taskData != null) {
            class_2338 restoredAuthoritativeTarget = taskData.getAuthoritativeNavigationTarget(villager);
            if (restoredAuthoritativeTarget != null && hasMatchingWalkTarget(villager, restoredAuthoritativeTarget)) {
                beginRecoveryLease(villager, restoredAuthoritativeTarget, restoredAuthoritativeTarget, "restored authoritative target");
                assisted = true;
            }
        }
        // With no lease started, the multiplier is undone and neither the counter nor the cooldown
        // moves, so the next call retries at the same level.
        if (!assisted) {
            resetNavigationAdjustment(entity);
            return false;
        }

        this.recoveryAttempts++;
        this.lastRecoveryAge = entity.field_6012;

        VillagerDiagnostics.info(entity, "Recovery movement started; success will be reported only after verified progress");
        return true;
    }

    public boolean attemptRouteCorrection(class_1308 entity, TaskData taskData, RouteFailureMemory routeFailures) {
        return attemptRouteCorrection(entity, taskData, routeFailures, null);
    }

    /**
     * Proactive variant run before the villager is declared stuck: it searches at route level 1,
     * does not change the range multiplier up front and refuses to act while panicking.
     */
    public boolean attemptRouteCorrection(class_1308 entity, TaskData taskData, RouteFailureMemory routeFailures, VillagerPerformanceGovernor perf) {
        if (hasActiveRecoveryLease() || isCooldownActive(entity.field_6012, this.lastRouteCorrectionAge, ROUTE_CORRECTION_COOLDOWN_TICKS)) {
            return false;
        }
        // Route failure memory is required because candidates are filtered by it and failures are
        // recorded into it.
        if (!(entity instanceof class_1646 villager) || taskData == null || routeFailures == null || isPanicking(villager)) {
            return false;
        }

        // A null authoritative target with a temporarily unreachable core anchor means suppression
        // already happened, so only the village fallback is tried.
        class_2338 finalTarget = taskData.getAuthoritativeNavigationTarget(villager);
        if (finalTarget == null) {
            if (taskData.hasTemporarilyUnreachableCoreAnchor()) {
                boolean corrected = applyVillageFallbackTarget(villager, taskData, perf);
                if (corrected) {
                    this.recoveryAttempts++;
                    this.lastRouteCorrectionAge = entity.field_6012;
                }
                return corrected;
            }
            return false;
        }
        // A directly reachable target beats any stale assisted waypoint and ends the search at
        // once.
        if (applyFreshDirectRoute(villager, taskData, finalTarget, perf, "proactive route freshness")) {
            this.recoveryAttempts++;
            this.lastRouteCorrectionAge = entity.field_6012;
            return true;
        }
        // Each budget check sits before a step that could end in recording a failure, so a budget
        // shortage is never mistaken for an unreachable target.
        if (pathBudgetPaused(villager, perf, "Route correction paused before recording failure because path-check budget ran out")) {
            return false;
        }

        // Candidate order is anchor access, vertical escape, near-target approach, then alternate
        // waypoint; selectedType tracks which step produced the result for logs and the lease
        // reason.
        String selectedType = "anchor access";
        Optional<class_2338> waypoint = findAnchorAccessWaypoint(villager, taskData, routeFailures, finalTarget, perf);
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Route correction paused after access candidates because path-check budget ran out")) {
                return false;
            }
            waypoint = findVerticalEscapeWaypoint(villager, taskData, routeFailures, finalTarget, perf);
            if (waypoint.isPresent()) {
                selectedType = "vertical escape";
            }
        }
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Route correction paused after vertical scan because path-check budget ran out")) {
                return false;
            }
            selectedType = "near-target approach";
            waypoint = routePlanner.findReachableApproach(villager, finalTarget, 1, taskData.getTopologyMemory(), routeFailures, perf);
        }
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Route correction paused after approach scan because path-check budget ran out")) {
                return false;
            }
            selectedType = "alternate waypoint";
            waypoint = routePlanner.findWaypoint(villager, finalTarget, routeFailures, 1, taskData.getTopologyMemory(), perf);
        }

        if (waypoint.isEmpty()) {
            if (perf != null && perf.hasSkippedPathChecks()) {
                VillagerDiagnostics.debug(villager, "Route correction paused because path-check budget ran out; freshness candidates will continue next tick");
                return false;
            }
            // Failure is recorded at weight 1 in both RouteFailureMemory and TaskData before
            // suppression is judged, so this failure counts toward the thresholds.
            routeFailures.recordFailure(villager, finalTarget, 1, "no usable route candidate");
            taskData.recordAnchorRouteFailure(villager, finalTarget, "no usable route candidate", 1);
            // Suppression can return true without a lease when no fallback spot was found; only a
            // started fallback lease counts as a successful correction.
            if (maybeSuppressUnreachableAnchor(villager, taskData, routeFailures, finalTarget, true, perf)) {
                if (hasActiveRecoveryLease()) {
                    this.recoveryAttempts++;
                    this.lastRouteCorrectionAge = entity.field_6012;
                    return true;
                }
                return false;
            }
            VillagerDiagnostics.debug(villager, "Proactive route correction found no safe alternate waypoint for target " + finalTarget);
            // The cooldown is set but the attempt counter is not, so a fruitless correction is
            // retried after 24 ticks at the same level.
            this.lastRouteCorrectionAge = entity.field_6012;
            return false;
        }

        if (villager.method_5942() != null) {
            // The water/drop rejection applies only while a path (method_6345) exists, so a
            // villager with no path accepts a risky waypoint.
            if (villager.method_5942().method_6345() != null && isUnsafeAssistedWaypoint(villager, waypoint.get())) {
                VillagerDiagnostics.debug(villager, "Rejected assisted waypoint near water/drop while vanilla path was active: " + waypoint.get());
                return false;
            }
            villager.method_5942().method_23964(1.5f);
            this.navigationAdjusted = true;
            villager.method_5942().method_6340();
        }

        class_2338 chosen = waypoint.get();
        class_4095<class_1646> memory = villager.method_18868();
        // The waypoint is marked in TaskData, both walk-related memories are cleared, then the new
        // walk target is written at speed 0.55 with close distance 2.
        taskData.markAssistedWaypoint(villager, chosen, finalTarget);
        memory.method_18875(class_4140.field_18445);
        memory.method_18875(class_4140.field_19293);
        memory.method_18878(
            class_4140.field_18445,
            new class_4142(chosen, ASSISTED_ROUTE_SPEED, 2)
        );
        beginRecoveryLease(villager, chosen, finalTarget, "proactive " + selectedType);

        this.recoveryAttempts++;
        this.lastRouteCorrectionAge = entity.field_6012;
        VillagerDiagnostics.info(villager, "Proactive route correction selected " + selectedType + " " + chosen + " before final target " + finalTarget);
        return true;
    }

    /**
     * Attempts recovery without saved task data.
     */
    public boolean attemptRecovery(class_1308 entity) {
        // With no task data no lease can start, so this stops navigation, clears movement control
        // and returns false unless a lease or cooldown blocks it first.
        return attemptRecovery(entity, null);
    }

    /**
     * Resets recovery state after successful navigation.
     */
    public void reset() {
        // Clears the flag but, lacking the entity, does not call method_23965, so any range
        // multiplier stays on the navigation object.
        if (recoveryAttempts > 0) {
            Logger.info("Recovery successful! Resetting recovery state (was " + recoveryAttempts + " attempts)");
        }
        recoveryAttempts = 0;
        lastRecoveryAge = Integer.MIN_VALUE;
        lastRouteCorrectionAge = Integer.MIN_VALUE;
        navigationAdjusted = false;
        clearRecoveryLease();
    }

    /**
     * Unlike reset(), also undoes the range multiplier through resetNavigationAdjustment.
     */
    public void reset(class_1308 entity) {
        if (recoveryAttempts > 0) {
            VillagerDiagnostics.info(entity, "Recovery progress verified; resetting state after " + recoveryAttempts + " attempt(s)");
        }
        recoveryAttempts = 0;
        lastRecoveryAge = Integer.MIN_VALUE;
        lastRouteCorrectionAge = Integer.MIN_VALUE;
        clearRecoveryLease();
        resetNavigationAdjustment(entity);
    }

    /**
     * Recovery attempts are never exhausted.
     */
    public boolean isExhausted() {
        return false;
    }

    /**
     * Gets the current recovery attempt number.
     */
    public int getAttemptCount() {
        return recoveryAttempts;
    }

    /**
     * Reports an adjustment while the flag is set or any attempt is still counted, even if the
     * multiplier was already undone.
     */
    public boolean hasNavigationAdjustment() {
        return navigationAdjusted || recoveryAttempts > 0;
    }

    /**
     * Results of tickRecoveryLease: NONE with no lease, ACTIVE while running, PROGRESSED on valid
     * arrival, FAILED on timeout or dead end, CANCELLED on panic.
     */
    public enum RecoveryLeaseStatus {
        NONE,
        ACTIVE,
        PROGRESSED,
        FAILED,
        CANCELLED
    }

    /**
     * Package-private so classifyRecoveryArrival can be called without a world.
     */
    enum RecoveryArrivalAction {
        COMPLETE,
        ADVANCE,
        FAIL
    }

    /**
     * DEFERRED means the path-check budget ran out mid-search, so the stage is neither advanced
     * nor failed.
     */
    private enum RecoveryStageAdvance {
        ADVANCED,
        DEFERRED,
        FAILED
    }

    public boolean hasActiveRecoveryLease() {
        return this.recoveryLeaseTarget != null;
    }

    public RecoveryLeaseStatus tickRecoveryLease(class_1646 villager, TaskData taskData, RouteFailureMemory routeFailures, boolean panicking) {
        return tickRecoveryLease(villager, taskData, routeFailures, panicking, null);
    }

    /**
     * Call once per tick while a lease may be active; arrival is judged before the timeout, so
     * reaching the waypoint on the last allowed tick still counts.
     */
    public RecoveryLeaseStatus tickRecoveryLease(class_1646 villager, TaskData taskData, RouteFailureMemory routeFailures, boolean panicking, VillagerPerformanceGovernor perf) {
        if (!hasActiveRecoveryLease()) {
            return RecoveryLeaseStatus.NONE;
        }
        // Panic drops the lease and all counters and cooldowns so recovery restarts from level 1
        // once the panic ends.
        if (panicking) {
            clearOwnedRecoveryWalkTarget(villager);
            clearRecoveryLease();
            this.recoveryAttempts = 0;
            this.lastRecoveryAge = Integer.MIN_VALUE;
            this.lastRouteCorrectionAge = Integer.MIN_VALUE;
            resetNavigationAdjustment(villager);
            return RecoveryLeaseStatus.CANCELLED;
        }

        // Remaining is the straight-line distance from the entity position to the lease waypoint;
        // traveled is the distance from the last progress baseline.
        double remaining = villager.method_19538().method_1022(class_243.method_24953(this.recoveryLeaseTarget));
        double traveledSinceStart = this.recoveryLeaseStartPos == null
            ? 0.0D
            : villager.method_19538().method_1022(this.recoveryLeaseStartPos);
        boolean pathGeometryProgressed = false;
        if (villager.method_5942() != null && villager.method_5942().method_6345() != null) {
            class_11 path = villager.method_5942().method_6345();
            // Remaining nodes are method_38 minus method_39, clamped at 0; with a best of 12 and
            // 10 now, geometry counts as progress and the best drops to 10.
            int remainingNodes = Math.max(0, path.method_38() - path.method_39());
            pathGeometryProgressed = this.recoveryLeaseBestRemainingNodes != Integer.MAX_VALUE
                && remainingNodes < this.recoveryLeaseBestRemainingNodes;
            this.recoveryLeaseBestRemainingNodes = Math.min(this.recoveryLeaseBestRemainingNodes, remainingNodes);
        }

        boolean pointReached = isLeaseTargetReached(villager.method_24515(), this.recoveryLeaseTarget);
        boolean matchingLeaseTarget = hasMatchingWalkTarget(villager, this.recoveryLeaseTarget);
        // Example: start distance 8.0 and remaining 7.4 gives 0.6, at least 0.5, so progress;
        // travel and node gains only count while the walk target still points at the lease
        // waypoint.
        boolean hasMeasurableProgress = (matchingLeaseTarget && traveledSinceStart >= RECOVERY_MIN_PROGRESS)
            || (this.recoveryLeaseStartDistance - remaining) >= RECOVERY_MIN_PROGRESS
            || (matchingLeaseTarget && pathGeometryProgressed);
        if (pointReached) {
            // The final target is a core anchor when TaskData knows an anchor type for it; only
            // then is usable anchor access checked.
            boolean coreAnchor = taskData != null && taskData.getAnchorTypeForTarget(this.recoveryLeaseFinalTarget) != TaskData.AnchorType.UNKNOWN;
            boolean usableAnchorAccess = coreAnchor && taskData.isAtUsableAnchorAccess(villager, this.recoveryLeaseFinalTarget);
            // For non-anchor finals, arrival only completes when the villager stands at the final
            // target itself, not at an intermediate waypoint.
            boolean villageFallbackArrival = !coreAnchor && isLeaseTargetReached(villager.method_24515(), this.recoveryLeaseFinalTarget);
            RecoveryArrivalAction action = classifyRecoveryArrival(coreAnchor, usableAnchorAccess, villageFallbackArrival, this.recoveryLeaseStage);
            if (action == RecoveryArrivalAction.ADVANCE) {
                RecoveryStageAdvance advance = advanceRecoveryStage(villager, taskData, routeFailures, perf);
                if (advance == RecoveryStageAdvance.ADVANCED) {
                    return RecoveryLeaseStatus.ACTIVE;
                }
                // A deferred advance refreshes the progress age so a budget shortage cannot push
                // the lease into the 100-tick timeout.
                if (advance == RecoveryStageAdvance.DEFERRED) {
                    this.recoveryLeaseLastProgressAge = villager.field_6012;
                    return RecoveryLeaseStatus.ACTIVE;
                }
                return failRecoveryLease(villager, taskData, routeFailures, "no continuation from route stage " + this.recoveryLeaseStage);
            }
            if (action == RecoveryArrivalAction.FAIL) {
                return failRecoveryLease(villager, taskData, routeFailures, "recovery route exceeded " + MAX_RECOVERY_ROUTE_STAGES + " stages");
            }
            // Valid arrival clears the assisted waypoint and fully resets, including the attempt
            // counter, which is how recovery success is reported.
            if (taskData != null) {
                taskData.clearAssistedWaypoint(villager);
            }
            reset(villager);
            return RecoveryLeaseStatus.PROGRESSED;
        }
        if (hasMeasurableProgress) {
            // Re-basing position, distance and node count means the next progress must be measured
            // from here.
            this.recoveryLeaseStartPos = villager.method_19538();
            this.recoveryLeaseStartDistance = remaining;
            this.recoveryLeaseLastProgressAge = villager.field_6012;
            if (villager.method_5942() != null && villager.method_5942().method_6345() != null) {
                class_11 path = villager.method_5942().method_6345();
                this.recoveryLeaseBestRemainingNodes = Math.max(0, path.method_38() - path.method_39());
            }
        }

        // Example: started at 1000, last progress at 1050, now 1150 gives 100 ticks without
        // progress and fails; started at 1000 with steady progress fails at 1600.
        int age = villager.field_6012 - this.recoveryLeaseStartAge;
        int ticksSinceProgress = villager.field_6012 - this.recoveryLeaseLastProgressAge;
        if (ticksSinceProgress >= RECOVERY_LEASE_TIMEOUT_TICKS || age >= RECOVERY_LEASE_HARD_TIMEOUT_TICKS) {
            return failRecoveryLease(villager, taskData, routeFailures,
                "recovery lease timeout: " + this.recoveryLeaseReason
                    + " noProgressTicks=" + ticksSinceProgress
                    + " totalTicks=" + age);
        }

        // If something else replaced the walk target, the lease waypoint is written back and
        // navigation stopped so a new path is built toward it.
        if (!hasMatchingWalkTarget(villager, this.recoveryLeaseTarget)) {
            class_4095<class_1646> memory = villager.method_18868();
            memory.method_18875(class_4140.field_18445);
            memory.method_18875(class_4140.field_19293);
            memory.method_18878(
                class_4140.field_18445,
                new class_4142(this.recoveryLeaseTarget, ASSISTED_ROUTE_SPEED, 2)
            );
            if (villager.method_5942() != null) {
                villager.method_5942().method_6340();
            }
            return RecoveryLeaseStatus.ACTIVE;
        }
        return RecoveryLeaseStatus.ACTIVE;
    }

    private void beginRecoveryLease(class_1646 villager, class_2338 target, class_2338 finalTarget, String reason) {
        beginRecoveryLeaseStage(villager, target, finalTarget, reason, 0);
    }

    /**
     * Starts or restarts a lease stage; the progress age equals the start age so the no-progress
     * timeout counts from now, and node tracking starts empty.
     */
    private void beginRecoveryLeaseStage(class_1646 villager, class_2338 target, class_2338 finalTarget, String reason, int stage) {
        this.recoveryLeaseTarget = target == null ? null : target.method_10062();
        // A null final target falls back to the stage waypoint, making the waypoint itself the
        // finish.
        this.recoveryLeaseFinalTarget = finalTarget == null ? this.recoveryLeaseTarget : finalTarget.method_10062();
        this.recoveryLeaseStartPos = villager.method_19538();
        this.recoveryLeaseStartDistance = this.recoveryLeaseTarget == null
            ? 0.0D
            : villager.method_19538().method_1022(class_243.method_24953(this.recoveryLeaseTarget));
        this.recoveryLeaseStartAge = villager.field_6012;
        this.recoveryLeaseLastProgressAge = villager.field_6012;
        this.recoveryLeaseBestRemainingNodes = Integer.MAX_VALUE;
        this.recoveryLeaseStage = stage;
        this.recoveryLeaseReason = reason == null ? "recovery" : reason;
    }

    /**
     * Picks the next stage waypoint toward the fixed final target using the same candidate order
     * as the entry points, but checking the budget after each step.
     */
    private RecoveryStageAdvance advanceRecoveryStage(class_1646 villager, TaskData taskData, RouteFailureMemory routeFailures, VillagerPerformanceGovernor perf) {
        if (this.recoveryLeaseFinalTarget == null || this.recoveryLeaseStage >= MAX_RECOVERY_ROUTE_STAGES) {
            return RecoveryStageAdvance.FAILED;
        }

        class_2338 finalTarget = this.recoveryLeaseFinalTarget;
        int nextStage = this.recoveryLeaseStage + 1;
        // Route level is attempts plus the next stage, at least 2 and at most 5: attempts 0, stage
        // 1 gives 2; attempts 2, stage 2 gives 4; attempts 4, stage 3 gives 5.
        int routeLevel = Math.min(MAX_RECOVERY_LEVEL, Math.max(2, this.recoveryAttempts + nextStage));
        Optional<class_2338> waypoint = Optional.empty();
        String selectedType = "anchor access";

        if (taskData != null) {
            waypoint = findAnchorAccessWaypoint(villager, taskData, routeFailures, finalTarget, perf);
        }
        if (waypoint.isEmpty() && perf != null && perf.hasSkippedPathChecks()) {
            return RecoveryStageAdvance.DEFERRED;
        }
        if (waypoint.isEmpty() && taskData != null) {
            waypoint = findVerticalEscapeWaypoint(villager, taskData, routeFailures, finalTarget, perf);
            if (waypoint.isPresent()) {
                selectedType = "vertical connector";
            }
        }
        if (waypoint.isEmpty() && perf != null && perf.hasSkippedPathChecks()) {
            return RecoveryStageAdvance.DEFERRED;
        }
        if (waypoint.isEmpty()) {
            selectedType = "near-target approach";
            // TaskData may be null here, in which case the planner gets no topology memory and
            // anchor-based steps are skipped.
            waypoint = routePlanner.findReachableApproach(villager, finalTarget, routeLevel, taskData == null ? null : taskData.getTopologyMemory(), routeFailures, perf);
        }
        if (waypoint.isEmpty() && perf != null && perf.hasSkippedPathChecks()) {
            return RecoveryStageAdvance.DEFERRED;
        }
        if (waypoint.isEmpty()) {
            selectedType = "connector waypoint";
            waypoint = routePlanner.findWaypoint(villager, finalTarget, routeFailures, routeLevel, taskData == null ? null : taskData.getTopologyMemory(), perf);
        }
        if (waypoint.isEmpty()) {
            return perf != null && perf.hasSkippedPathChecks()
                ? RecoveryStageAdvance.DEFERRED
                : RecoveryStageAdvance.FAILED;
        }

        class_2338 next = waypoint.get();
        if (taskData != null) {
            taskData.markAssistedWaypoint(villager, next, finalTarget);
        }
        class_4095<class_1646> memory = villager.method_18868();
        memory.method_18875(class_4140.field_18445);
        memory.method_18875(class_4140.field_19293);
        memory.method_18878(
            class_4140.field_18445,
            new class_4142(next, ASSISTED_ROUTE_SPEED, 2)
        );
        if (villager.method_5942() != null) {
            villager.method_5942().method_23964(1.5f);
            villager.method_5942().method_6340();
            this.navigationAdjusted = true;
        }
        beginRecoveryLeaseStage(villager, next, finalTarget, "stage " + nextStage + " " + selectedType, nextStage);
        VillagerDiagnostics.info(villager, "Recovery route advanced to stage " + nextStage + " via " + selectedType + " " + next + " toward final target " + finalTarget);
        return RecoveryStageAdvance.ADVANCED;
    }

    /**
     * Ends the lease as failed, charging the final target, not the stage waypoint, in both failure
     * stores.
     */
    private RecoveryLeaseStatus failRecoveryLease(class_1646 villager, TaskData taskData, RouteFailureMemory routeFailures, String reason) {
        class_2338 failed = this.recoveryLeaseFinalTarget;
        if (routeFailures != null && failed != null) {
            // Weight is the attempt count with a floor of 1, so repeated recoveries weigh failures
            // more heavily.
            routeFailures.recordFailure(villager, failed, Math.max(1, this.recoveryAttempts), reason);
        }
        if (taskData != null && failed != null) {
            taskData.recordAnchorRouteFailure(villager, failed, reason, 1);
        }
        // Must run before clearRecoveryLease, because it compares the walk target with
        // recoveryLeaseTarget and would do nothing once that is null.
        clearOwnedRecoveryWalkTarget(villager);
        if (villager.method_5942() != null) {
            villager.method_5942().method_6340();
        }
        clearRecoveryLease();
        resetNavigationAdjustment(villager);
        VillagerDiagnostics.warn(villager, "Recovery route could not reach a valid final access point: " + reason);
        return RecoveryLeaseStatus.FAILED;
    }

    /**
     * Completion needs a core anchor with usable access or a non-anchor final actually reached;
     * otherwise stages 0 to 3 advance and stage 4 fails, e.g. a core anchor without usable access
     * at stage 2 gives ADVANCE.
     */
    static RecoveryArrivalAction classifyRecoveryArrival(boolean coreAnchor, boolean usableAnchorAccess, boolean villageFallbackArrival, int stage) {
        if ((coreAnchor && usableAnchorAccess) || (!coreAnchor && villageFallbackArrival)) {
            return RecoveryArrivalAction.COMPLETE;
        }
        return stage < MAX_RECOVERY_ROUTE_STAGES ? RecoveryArrivalAction.ADVANCE : RecoveryArrivalAction.FAIL;
    }

    /**
     * True only when the walk-target memory exists and its position passes method_19771 against
     * the target with radius 1.5; a null target is never matched.
     */
    private boolean hasMatchingWalkTarget(class_1646 villager, class_2338 target) {
        return target != null
            && getMemory(villager.method_18868(), class_4140.field_18445)
                .map(class_4142::method_19094)
                .map(lookTarget -> lookTarget.method_18989())
                .filter(pos -> pos.method_19771(target, 1.5D))
                .isPresent();
    }

    /**
     * Reached means at most one block apart vertically and a horizontal squared distance of at
     * most 4: dx 1, dz 1 gives 2 and counts; dx 2, dz 1 gives 5 and does not.
     */
    static boolean isLeaseTargetReached(class_2338 current, class_2338 target) {
        if (current == null || target == null) {
            return false;
        }
        if (Math.abs(current.method_10264() - target.method_10264()) > 1) {
            return false;
        }
        double dx = current.method_10263() - target.method_10263();
        double dz = current.method_10260() - target.method_10260();
        return (dx * dx + dz * dz) <= 4.0D;
    }

    /**
     * Only a walk target that still points at the lease waypoint is cleared, leaving a target set
     * elsewhere untouched.
     */
    private void clearOwnedRecoveryWalkTarget(class_1646 villager) {
        if (!hasMatchingWalkTarget(villager, this.recoveryLeaseTarget)) {
            return;
        }
        villager.method_18868().method_18875(class_4140.field_18445);
        villager.method_18868().method_18875(class_4140.field_19293);
    }

    private void clearRecoveryLease() {
        this.recoveryLeaseTarget = null;
        this.recoveryLeaseFinalTarget = null;
        this.recoveryLeaseStartPos = null;
        this.recoveryLeaseStartDistance = 0.0D;
        this.recoveryLeaseStartAge = Integer.MIN_VALUE;
        this.recoveryLeaseLastProgressAge = Integer.MIN_VALUE;
        this.recoveryLeaseBestRemainingNodes = Integer.MAX_VALUE;
        this.recoveryLeaseStage = 0;
        this.recoveryLeaseReason = "none";
    }

    /**
     * Undoes the range multiplier set through method_23964 and clears the flag, whether or not an
     * adjustment was made.
     */
    private void resetNavigationAdjustment(class_1308 entity) {
        if (entity.method_5942() != null) {
            entity.method_5942().method_23965();
        }
        this.navigationAdjusted = false;
    }

    /**
     * With last age 100 and cooldown 30, ages 100 to 129 are blocked and 130 passes; an age below
     * the last age, or no last age, never blocks.
     */
    private boolean isCooldownActive(int age, int lastAge, int cooldownTicks) {
        return lastAge != Integer.MIN_VALUE
            && age >= lastAge
            && age - lastAge < cooldownTicks;
    }


    /**
     * Restores saved task targets before recovery chooses a movement path.
     */
    private void restoreTaskMemory(class_1308 entity, TaskData taskData) {
        // Nothing is restored without a villager, task data or any saved target.
        if (!(entity instanceof class_1646 villager) || taskData == null || !taskData.hasAnySavedTarget()) {
            return;
        }

        taskData.restoreCoreMemoriesToBrain(villager);
        // While panicking, core memories are restored but the walk target is not forced, so the
        // panic behaviour keeps control of movement.
        if (isPanicking(villager)) {
            VillagerDiagnostics.debug(villager, "Panic/hurt memory active; preserving task memory but not forcing WALK_TARGET");
            return;
        }
        taskData.restoreWalkTargetToBrain(villager);
    }

    /**
     * Sets a waypoint toward the real task target, searching with the given recovery level.
     */
    private boolean applyProgressiveWaypoint(class_1308 entity, TaskData taskData, RouteFailureMemory routeFailures, int recoveryLevel, VillagerPerformanceGovernor perf) {
        // Route failure memory and a non-panicking villager are required, since candidates are
        // filtered against recorded failures.
        if (!(entity instanceof class_1646 villager) || taskData == null || routeFailures == null || isPanicking(villager)) {
            return false;
        }

        class_2338 finalTarget = taskData.getAuthoritativeNavigationTarget(villager);
        if (finalTarget == null) {
            // The fallback is tried only when the target was already suppressed as a core anchor,
            // mirroring attemptRouteCorrection.
            return taskData.hasTemporarilyUnreachableCoreAnchor()
                && applyVillageFallbackTarget(villager, taskData, perf);
        }
        if (applyFreshDirectRoute(villager, taskData, finalTarget, perf, "recovery route freshness")) {
            return true;
        }
        if (pathBudgetPaused(villager, perf, "Progressive route selection paused before recording failure because path-check budget ran out")) {
            return false;
        }

        // Same candidate order as route correction, but the planner is searched at the recovery
        // level, so later attempts search wider.
        String selectedType = "anchor access";
        Optional<class_2338> waypoint = findAnchorAccessWaypoint(villager, taskData, routeFailures, finalTarget, perf);
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Progressive route selection paused after access candidates because path-check budget ran out")) {
                return false;
            }
            waypoint = findVerticalEscapeWaypoint(villager, taskData, routeFailures, finalTarget, perf);
            if (waypoint.isPresent()) {
                selectedType = "vertical escape";
            }
        }
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Progressive route selection paused after vertical scan because path-check budget ran out")) {
                return false;
            }
            selectedType = "near-target approach";
            waypoint = routePlanner.findReachableApproach(villager, finalTarget, recoveryLevel, taskData.getTopologyMemory(), routeFailures, perf);
        }
        if (waypoint.isEmpty()) {
            if (pathBudgetPaused(villager, perf, "Progressive route selection paused after approach scan because path-check budget ran out")) {
                return false;
            }
            selectedType = "alternate waypoint";
            waypoint = routePlanner.findWaypoint(villager, finalTarget, routeFailures, recoveryLevel, taskData.getTopologyMemory(), perf);
        }
        if (waypoint.isEmpty()) {
            if (perf != null && perf.hasSkippedPathChecks()) {
                VillagerDiagnostics.debug(villager, "Progressive route selection paused because path-check budget ran out; avoiding anchor suppression until candidates finish");
                return false;
            }
            // Failure is recorded with the recovery level as weight, so a level-4 miss counts more
            // than a level-1 miss.
            routeFailures.recordFailure(villager, finalTarget, recoveryLevel, "no usable route candidate");
            taskData.recordAnchorRouteFailure(villager, finalTarget, "no usable route candidate", 1);
            if (maybeSuppressUnreachableAnchor(villager, taskData, routeFailures, finalTarget, true, perf)) {
                // Suppression counts as assisted only when it actually started a fallback lease.
                return hasActiveRecoveryLease();
            }
            VillagerDiagnostics.debug(villager, "No assisted waypoint found; keeping vanilla target restoration");
            return false;
        }

        class_2338 assistedTarget = waypoint.get();
        // Only rejected while a path exists; with no current path even a risky waypoint is used.
        if (villager.method_5942() != null && villager.method_5942().method_6345() != null && isUnsafeAssistedWaypoint(villager, assistedTarget)) {
            VillagerDiagnostics.debug(villager, "Rejected progressive waypoint near water/drop while vanilla path was active: " + assistedTarget);
            return false;
        }

        class_4095<class_1646> memory = villager.method_18868();
        taskData.markAssistedWaypoint(villager, assistedTarget, finalTarget);
        memory.method_18875(class_4140.field_18445);
        memory.method_18875(class_4140.field_19293);

        memory.method_18878(
            class_4140.field_18445,
            new class_4142(assistedTarget, ASSISTED_ROUTE_SPEED, 2)
        );
        beginRecoveryLease(villager, assistedTarget, finalTarget, "recovery " + selectedType);
        VillagerDiagnostics.info(villager, "Progressive " + selectedType + " selected: " + assistedTarget + " before final target " + finalTarget + " after " + routeFailures.getFailureCountFor(finalTarget) + " matching failures");
        return true;
    }

    /**
     * Direct route is refused for HOME or JOB_SITE anchors more than one block off vertically and
     * when the path check fails or is refused by the budget.
     */
    private boolean applyFreshDirectRoute(class_1646 villager, TaskData taskData, class_2338 finalTarget, VillagerPerformanceGovernor perf, String reason) {
        if (finalTarget == null || villager.method_5942() == null || isUnsafeVerticalDirectAnchor(villager, taskData, finalTarget) || !isReachable(villager, finalTarget, perf)) {
            return false;
        }

        // The direct target replaces any assisted waypoint, so the stale one is cleared from
        // TaskData first.
        taskData.clearAssistedWaypoint(villager);
        class_4095<class_1646> memory = villager.method_18868();
        memory.method_18875(class_4140.field_18445);
        memory.method_18875(class_4140.field_19293);
        memory.method_18878(
            class_4140.field_18445,
            new class_4142(finalTarget, ASSISTED_ROUTE_SPEED, 2)
        );
        if (villager.method_5942() != null) {
            // Uses a milder multiplier of 1.2 than the waypoint routes, which use 1.5.
            villager.method_5942().method_23964(1.2f);
            villager.method_5942().method_6340();
            this.navigationAdjusted = true;
        }
        beginRecoveryLease(villager, finalTarget, finalTarget, reason);
        VillagerDiagnostics.info(villager, "Route freshness selected direct reachable target " + finalTarget + " instead of stale assisted waypoint; reason=" + reason);
        return true;
    }

    /**
     * Returns true, and logs the given message, whenever the governor reports skipped path checks
     * for this tick.
     */
    private boolean pathBudgetPaused(class_1646 villager, VillagerPerformanceGovernor perf, String message) {
        if (perf != null && perf.hasSkippedPathChecks()) {
            VillagerDiagnostics.debug(villager, message);
            return true;
        }
        return false;
    }

    /**
     * A waypoint is unsafe when at least two horizontal sides hold fluid or drop more than two blocks.
     */
    private boolean isUnsafeAssistedWaypoint(class_1646 villager, class_2338 pos) {
        // Example: two sides over a drop of three blocks gives two risky sides and an unsafe
        // waypoint; one risky side is allowed.
        int nearbyRiskySides = 0;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 side = pos.method_10093(direction);
            if (villager.method_37908().method_8316(side).method_15769() && getDropDepth(villager, side) <= 2) {
                continue;
            }
            nearbyRiskySides++;
        }
        return nearbyRiskySides >= 2;
    }

    /**
     * Scans one to six blocks below pos and returns how many blocks lie above the first one with a
     * non-empty shape and an empty fluid state; 0 means floor directly below, 6 means none found.
     */
    private int getDropDepth(class_1646 villager, class_2338 pos) {
        for (int depth = 0; depth <= 5; depth++) {
            class_2338 floor = pos.method_10087(depth + 1);
            if (!villager.method_37908().method_8320(floor).method_26220(villager.method_37908(), floor).method_1110()
                && villager.method_37908().method_8316(floor).method_15769()) {
                return depth;
            }
        }
        return 6;
    }

    /**
     * Home and job-site anchors more than one block above or below the villager are not taken as a direct route,
     * so the search continues with access and escape waypoints instead.
     */
    private boolean isUnsafeVerticalDirectAnchor(class_1646 villager, TaskData taskData, class_2338 finalTarget) {
        TaskData.AnchorType anchorType = taskData.getAnchorTypeForTarget(finalTarget);
        if (anchorType != TaskData.AnchorType.HOME && anchorType != TaskData.AnchorType.JOB_SITE) {
            return false;
        }
        return Math.abs(villager.method_24515().method_10264() - finalTarget.method_10264()) > 1;
    }

    /**
     * Asks the access analyzer for the best approach to the anchor and records the selection.
     */
    private Optional<class_2338> findAnchorAccessWaypoint(
        class_1646 villager,
        TaskData taskData,
        RouteFailureMemory routeFailures,
        class_2338 finalTarget,
        VillagerPerformanceGovernor perf
    ) {
        TaskData.AnchorType anchorType = taskData.getAnchorTypeForTarget(finalTarget);
        Optional<AnchorAccessAnalyzer.AccessResult> access = accessAnalyzer.findBestAccess(
            villager,
            finalTarget,
            anchorType,
            taskData.getAnchorHealthTracker(),
            taskData.getTopologyMemory(),
            routeFailures,
            perf
        );
        if (access.isPresent()) {
            AnchorAccessAnalyzer.AccessResult result = access.get();
            // The chosen access point is recorded in TaskData before returning, so it is logged
            // even if a later safety check rejects it.
            taskData.recordAnchorAccessSelected(villager, finalTarget, result.pos(), result.reason());
            return Optional.of(result.pos());
        }
        return Optional.empty();
    }

    /**
     * Only HOME and JOB_SITE anchors get a vertical escape, and only when they are over one block
     * off vertically yet within 3 blocks horizontally: 4 up and 2 across qualifies, 4 up and 5
     * across does not.
     */
    private Optional<class_2338> findVerticalEscapeWaypoint(
        class_1646 villager,
        TaskData taskData,
        RouteFailureMemory routeFailures,
        class_2338 finalTarget,
        VillagerPerformanceGovernor perf
    ) {
        TaskData.AnchorType anchorType = taskData.getAnchorTypeForTarget(finalTarget);
        if (anchorType != TaskData.AnchorType.HOME && anchorType != TaskData.AnchorType.JOB_SITE) {
            return Optional.empty();
        }
        if (Math.abs(villager.method_24515().method_10264() - finalTarget.method_10264()) > 1
            && !(horizontalDistance(villager.method_24515(), finalTarget) > 3.0D)) {
            return routePlanner.findVerticalEscapeWaypoint(villager, finalTarget, routeFailures, taskData.getTopologyMemory(), perf);
        }
        return Optional.empty();
    }

    /**
     * Marks a core anchor unreachable for 1800 ticks when failures came from at least 3 distinct
     * approaches, or when access failed with at least 5 matching failures.
     */
    private boolean maybeSuppressUnreachableAnchor(
        class_1646 villager,
        TaskData taskData,
        RouteFailureMemory routeFailures,
        class_2338 finalTarget,
        boolean accessFailed,
        VillagerPerformanceGovernor perf
    ) {
        if (!taskData.isCoreAnchorTarget(finalTarget)) {
            return false;
        }

        int matchingFailures = routeFailures.getFailureCountFor(finalTarget);
        int distinctApproaches = routeFailures.getDistinctApproachCountFor(finalTarget);
        boolean repeatedAcrossSources = distinctApproaches >= 3;
        boolean repeatedAccessFailure = accessFailed && matchingFailures >= UNREACHABLE_ANCHOR_FAILURE_THRESHOLD;
        if (!repeatedAcrossSources && !repeatedAccessFailure) {
            VillagerDiagnostics.debug(villager, "Avoiding anchor suppression; failures are still approach-local target=" + finalTarget + " failures=" + matchingFailures + " approaches=" + distinctApproaches);
            return false;
        }

        taskData.markTargetTemporarilyUnreachable(villager, finalTarget, UNREACHABLE_ANCHOR_COOLDOWN_TICKS);
        // The return value is ignored, so this method returns true even when no fallback spot was
        // found; callers check hasActiveRecoveryLease.
        applyVillageFallbackTarget(villager, taskData, perf);
        VillagerDiagnostics.warn(villager, "Core anchor avoided after " + matchingFailures + " matching route failures across " + distinctApproaches + " approaches: " + finalTarget);
        return true;
    }

    /**
     * Writes the fallback as walk target at speed 0.45 and leases it as its own final target; the
     * current path is not stopped here.
     */
    private boolean applyVillageFallbackTarget(class_1646 villager, TaskData taskData, VillagerPerformanceGovernor perf) {
        Optional<class_2338> fallback = findVillageFallbackTarget(villager, taskData, perf);
        if (fallback.isEmpty()) {
            VillagerDiagnostics.debug(villager, "No safe village fallback target found after anchor suppression");
            return false;
        }

        class_2338 fallbackTarget = fallback.get();
        class_4095<class_1646> memory = villager.method_18868();
        memory.method_18875(class_4140.field_18445);
        memory.method_18875(class_4140.field_19293);
        memory.method_18878(
            class_4140.field_18445,
            new class_4142(fallbackTarget, 0.45f, 2)
        );
        if (villager.method_5942() != null) {
            villager.method_5942().method_23964(1.2f);
            this.navigationAdjusted = true;
        }
        beginRecoveryLease(villager, fallbackTarget, fallbackTarget, "village fallback");
        VillagerDiagnostics.info(villager, "Safe village fallback selected after unreachable anchor: " + fallbackTarget);
        return true;
    }

    /**
     * Standing near another villager is tried first; then meeting point, workplace and bed, unless
     * marked unreachable, and finally the villager's own position, so the list is never empty.
     */
    private Optional<class_2338> findVillageFallbackTarget(class_1646 villager, TaskData taskData, VillagerPerformanceGovernor perf) {
        class_2338 villageCenter = getVillageFallbackCenter(villager, taskData);
        Optional<class_2338> socialFallback = findSocialFallbackTarget(villager, villageCenter, perf);
        if (socialFallback.isPresent()) {
            return socialFallback;
        }
        List<class_2338> centers = new ArrayList<>();
        addUsableFallbackCenter(centers, taskData.getMeetingPointPos(), taskData);
        addUsableFallbackCenter(centers, taskData.getWorkplacePos(), taskData);
        addUsableFallbackCenter(centers, taskData.getBedPos(), taskData);
        centers.add(villager.method_24515());

        for (class_2338 center : centers) {
            Optional<class_2338> candidate = findReachableNearCenter(villager, center, villageCenter, perf);
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    /**
     * Neighbours within 16 are sorted nearest first; for each, positions within 3 horizontally and
     * 1 vertically are tried, skipping those within 0.75 of the neighbour's own block.
     */
    private Optional<class_2338> findSocialFallbackTarget(class_1646 villager, class_2338 villageCenter, VillagerPerformanceGovernor perf) {
        List<class_1646> neighbors = villager.method_37908().method_8390(
            class_1646.class,
            villager.method_5829().method_1014(SOCIAL_FALLBACK_RADIUS),
            other -> other != villager && other.method_5805() && !other.method_6113()
        );
        neighbors.sort(Comparator.comparingDouble(villager::method_5739));
        for (class_1646 neighbor : neighbors) {
            for (class_2338 candidate : class_2338.method_25996(neighbor.method_24515(), SOCIAL_STAND_RADIUS, 1, SOCIAL_STAND_RADIUS)) {
                class_2338 immutable = candidate.method_10062();
                if (!immutable.method_19771(neighbor.method_24515(), 0.75D)
                    && isSafeVillageFallback(villager, immutable, villageCenter, perf)) {
                    return Optional.of(immutable);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The box is 6 horizontally and 2 vertically, up to 13 * 5 * 13 = 845 positions, each of which
     * may cost a path check until the budget runs out.
     */
    private Optional<class_2338> findReachableNearCenter(class_1646 villager, class_2338 center, class_2338 villageCenter, VillagerPerformanceGovernor perf) {
        for (class_2338 candidate : class_2338.method_25996(center, VILLAGE_FALLBACK_SEARCH_RADIUS, 2, VILLAGE_FALLBACK_SEARCH_RADIUS)) {
            class_2338 immutable = candidate.method_10062();
            if (isSafeVillageFallback(villager, immutable, villageCenter, perf)) {
                return Optional.of(immutable);
            }
        }
        return Optional.empty();
    }

    private void addUsableFallbackCenter(List<class_2338> centers, class_2338 center, TaskData taskData) {
        if (center != null && !taskData.isTargetTemporarilyUnreachable(center)) {
            centers.add(center);
        }
    }

    /**
     * Priority here is meeting point, then bed, then workplace, then the villager's own position;
     * this only sets the 32-block limit, not the search order.
     */
    private class_2338 getVillageFallbackCenter(class_1646 villager, TaskData taskData) {
        if (taskData.getMeetingPointPos() != null) {
            return taskData.getMeetingPointPos();
        }
        if (taskData.getBedPos() != null) {
            return taskData.getBedPos();
        }
        if (taskData.getWorkplacePos() != null) {
            return taskData.getWorkplacePos();
        }
        return villager.method_24515();
    }

    /**
     * Checks run from cheapest to costliest, so a path check happens only for positions within 32
     * of the village centre with no hostile near.
     */
    private boolean isSafeVillageFallback(class_1646 villager, class_2338 target, class_2338 villageCenter, VillagerPerformanceGovernor perf) {
        return target.method_19771(villageCenter, VILLAGE_FALLBACK_RADIUS)
            && !isNearHostile(villager, target)
            && isReachable(villager, target, perf);
    }

    /**
     * The box is widened by 10 and each match is then checked again against a 10-block radius from
     * pos; only entities passing method_5805 and failing method_7325 count.
     */
    private boolean isNearHostile(class_1646 villager, class_2338 pos) {
        return !villager.method_37908().method_8390(
            class_1588.class,
            new class_238(pos).method_1014(HOSTILE_AVOID_RADIUS),
            monster -> monster.method_5805() && !monster.method_7325() && monster.method_24515().method_19771(pos, HOSTILE_AVOID_RADIUS)
        ).isEmpty();
    }

    /**
     * A cached answer skips the budget; a refused check returns false without caching, so callers
     * tell budget refusal from a real miss through hasSkippedPathChecks.
     */
    private boolean isReachable(class_1646 villager, class_2338 pos, VillagerPerformanceGovernor perf) {
        if (villager.method_5942() == null || pos == null) {
            return false;
        }
        if (perf != null) {
            Optional<Boolean> cached = perf.getCachedReachability(villager, pos);
            if (cached.isPresent()) {
                return cached.get();
            }
            if (!perf.tryStartPathCheck(villager, "recovery-fallback")) {
                return false;
            }
        }
        // A path is requested with accuracy 1 and counts as reachable only if it exists and
        // method_21655 is true; the result is then cached for this position.
        class_11 path = villager.method_5942().method_6348(pos, 1);
        boolean reachable = path != null && path.method_21655();
        if (perf != null) {
            perf.rememberReachability(villager, pos, reachable);
        }
        return reachable;
    }

    private double horizontalDistance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The villager counts as panicking when a remembered or nearby hostile is a relevant threat, during thunder
     * with rain at its position, or while a raid is active there.
     */
    private boolean isPanicking(class_1646 villager) {
        class_4095<class_1646> memory = villager.method_18868();
        // Each of the three memory slots counts only when its entity passes isRelevantPanicThreat
        // within 22 blocks.
        boolean panicByMemory = getMemory(memory, class_4140.field_22357)
            .filter(threat -> isRelevantPanicThreat(villager, threat, ACTIVE_DANGER_RADIUS))
            .isPresent()
            || getMemory(memory, class_4140.field_18453)
                .filter(threat -> isRelevantPanicThreat(villager, threat, ACTIVE_DANGER_RADIUS))
                .isPresent()
            || getMemory(memory, class_4140.field_18452)
                .filter(threat -> isRelevantPanicThreat(villager, threat, ACTIVE_DANGER_RADIUS))
                .isPresent();
        // Memory field_18451 alone is not enough; a relevant hostile must also be within 22
        // blocks.
        boolean hurtingWithNearbyThreat = getMemory(memory, class_4140.field_18451).isPresent()
            && hasNearbyRelevantPanicThreat(villager, ACTIVE_DANGER_RADIUS);
        boolean panicByWorld = (villager.method_37908().method_8546() && villager.method_37908().method_22348(villager.method_24515()))
            || isRaidActive(villager);
        return panicByMemory || hurtingWithNearbyThreat || panicByWorld;
    }

    /**
     * A threat must be in the same world, within the radius, and either within 4 blocks or visible
     * along a clear ray.
     */
    private boolean isRelevantPanicThreat(class_1646 villager, class_1309 threat, double radius) {
        return threat != null
            && threat.method_5805()
            && !threat.method_7325()
            && threat.method_37908() == villager.method_37908()
            && villager.method_5739(threat) <= radius
            && (villager.method_5739(threat) <= VERY_CLOSE_THREAT_DISTANCE
                || hasClearLineToThreat(villager, threat));
    }

    private boolean hasNearbyRelevantPanicThreat(class_1646 villager, double radius) {
        return !villager.method_37908().method_8390(
            class_1588.class,
            villager.method_5829().method_1014(radius),
            hostile -> isRelevantPanicThreat(villager, hostile, radius)
        ).isEmpty();
    }

    /**
     * Casts a ray from the villager's eye to the threat's mid-height, passing the villager itself
     * as context; the line is clear when the hit type is field_1333.
     */
    private boolean hasClearLineToThreat(class_1646 villager, class_1309 threat) {
        class_243 eye = villager.method_33571();
        class_243 threatCenter = threat.method_19538().method_1031(0.0D, threat.method_17682() * 0.5D, 0.0D);
        class_239 hit = villager.method_37908().method_17742(new class_3959(
            eye,
            threatCenter,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            villager
        ));
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Raid checks only run on class_3218 worlds; any other world reports no raid.
     */
    private boolean isRaidActive(class_1646 villager) {
        if (villager.method_37908() instanceof class_3218 serverLevel) {
            return serverLevel.method_19502(villager.method_24515()) != null;
        }
        return false;
    }

    /**
     * Turns a null result from method_46873 into an empty Optional so callers can chain without
     * null checks.
     */
    private static <T> Optional<T> getMemory(class_4095<class_1646> memory, class_4140<T> type) {
        Optional<T> value = memory.method_46873(type);
        return value == null ? Optional.empty() : value;
    }

}
