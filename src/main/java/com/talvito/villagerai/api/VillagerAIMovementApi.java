/*
 * Keeps at most one external movement request per villager and turns it into the villager's brain
 * walk target. submit validates and stores a request; it defers identity-mod requests outside
 * their social time window and most requests at night, and replaces an existing request only at
 * equal or higher priority. tickMovementRequest drops expired, completed or out-of-window
 * requests, defers on panic, crowding or workload, and otherwise rewrites the walk target,
 * throttled to one rewrite per 20 ticks. Query methods purge stale entries as a side effect. Each
 * removal clears the walk target only when it still matches the request.
 */
package com.talvito.villagerai.api;

import com.talvito.villagerai.util.CrowdInfo;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

public final class VillagerAIMovementApi {
    /**
     * Minimum villager ages between rewrites of the walk target while the brain still holds a
     * matching target.
     */
    private static final int REAPPLY_INTERVAL_TICKS = 20;
    private static final String IDENTITY_MOD_ID = "villageridentitymod";
    /**
     * Day-tick bounds for the identity social window: [0, 2000) plus [10000, 13000] inclusive,
     * within a 24000-tick day.
     */
    private static final long IDENTITY_EARLY_SOCIAL_END = 2_000L;
    private static final long IDENTITY_MEETING_START = 10_000L;
    private static final long IDENTITY_MEETING_END = 13_000L;
    /**
     * Weak keys let a discarded villager's entry be collected without an explicit clear.
     */
    private static final Map<class_1646, ActiveMovementRequest> ACTIVE_REQUESTS = new WeakHashMap<>();

    private VillagerAIMovementApi() {
    }

    public static MovementRequestResult submit(class_1646 villager, MovementRequest request) {
        if (villager == null || request == null) {
            return MovementRequestResult.rejected("missing villager or request");
        }
        // Only server-side villagers get requests; the checks run in order, so a dead client
        // villager reports the client reason.
        if (villager.method_37908().method_8608()) {
            return MovementRequestResult.rejected("client-side requests are ignored");
        }
        if (!villager.method_5805() || villager.method_31481()) {
            return MovementRequestResult.rejected("villager is not active");
        }

        // Deferred requests are not stored, so the caller must submit again later.
        if (shouldDeferForIdentitySchedule(villager, request)) {
            VillagerDiagnostics.debug(villager, "Deferred identity movement request outside social window: target=" + request.targetPos() + " reason=" + request.reason());
            return MovementRequestResult.deferred("deferred_by_schedule");
        }

        if (shouldDeferForNightSleep(villager, request)) {
            VillagerDiagnostics.debug(villager, "Deferred external movement request because night sleep has priority: target=" + request.targetPos() + " reason=" + request.reason());
            return MovementRequestResult.deferred("deferred_by_sleep");
        }

        // getLiveActiveRequest purges an expired entry first, so a stale request never blocks a
        // new one.
        ActiveMovementRequest existing = getLiveActiveRequest(villager);
        if (existing != null && !request.priority().canReplace(existing.request().priority())) {
            return MovementRequestResult.deferred("deferred_by_higher_priority_request");
        }
        // The old request's walk target is dropped before replacement so the villager does not
        // keep heading to the old spot.
        if (existing != null) {
            clearOwnedWalkTarget(villager, existing);
        }

        // Expiry is the current age plus duration, e.g. age 1000 with 300 ticks expires at 1300;
        // the short constructor marks it as never applied.
        ACTIVE_REQUESTS.put(villager, new ActiveMovementRequest(request, villager.field_6012 + request.durationTicks(), MovementRequestResult.accepted("accepted")));
        VillagerDiagnostics.debug(villager, "Accepted external movement request from " + request.requesterModId() + " type=" + request.targetType() + " target=" + request.targetPos() + " priority=" + request.priority() + " reason=" + request.reason());
        return MovementRequestResult.accepted("accepted");
    }

    /**
     * A null requester clears whatever request is active; otherwise only the matching requester's
     * request is cleared.
     */
    public static void clear(class_1646 villager, String requesterModId) {
        if (villager == null) {
            return;
        }
        ActiveMovementRequest active = ACTIVE_REQUESTS.get(villager);
        if (active == null) {
            return;
        }
        if (requesterModId != null && !requesterModId.equals(active.request().requesterModId())) {
            return;
        }
        removeActiveRequest(villager, active);
        VillagerDiagnostics.debug(villager, "Cleared external movement request from " + active.request().requesterModId());
    }

    /**
     * Goes through getActiveRequest, so the call may also remove a stale request.
     */
    public static boolean hasActiveRequest(class_1646 villager) {
        return getActiveRequest(villager).isPresent();
    }

    /**
     * True from acceptance on, even before the first walk target is written; a deferred status
     * returns false.
     */
    public static boolean shouldSuppressTaskCapture(class_1646 villager) {
        ActiveMovementRequest active = getLiveActiveRequest(villager);
        return active != null && active.lastStatus().accepted();
    }

    /**
     * Only returns a target once the request has been applied at least once and is not currently
     * deferred.
     */
    public static Optional<class_2338> getActiveTargetForRecovery(class_1646 villager) {
        ActiveMovementRequest active = getLiveActiveRequest(villager);
        if (active == null || !active.lastStatus().accepted() || active.lastAppliedAge() == Integer.MIN_VALUE) {
            return Optional.empty();
        }
        return Optional.of(active.request().targetPos().method_10062());
    }

    public static Optional<MovementRequest> getActiveRequest(class_1646 villager) {
        if (villager == null) {
            return Optional.empty();
        }
        ActiveMovementRequest active = ACTIVE_REQUESTS.get(villager);
        if (active == null) {
            return Optional.empty();
        }
        if (isExpired(villager, active)) {
            removeActiveRequest(villager, active);
            return Optional.empty();
        }
        if (shouldDeferForIdentitySchedule(villager, active.request())) {
            removeActiveRequest(villager, active);
            return Optional.empty();
        }
        if (shouldDeferForNightSleep(villager, active.request())) {
            removeActiveRequest(villager, active);
            return Optional.empty();
        }
        return Optional.of(active.request());
    }

    /**
     * Returns the cached lastStatus after the same purge checks; expiry reports rejected, schedule
     * or sleep reports deferred.
     */
    public static MovementRequestResult getActiveRequestStatus(class_1646 villager) {
        if (villager == null) {
            return MovementRequestResult.rejected("missing villager");
        }
        ActiveMovementRequest active = ACTIVE_REQUESTS.get(villager);
        if (active == null) {
            return MovementRequestResult.rejected("no active request");
        }
        if (isExpired(villager, active)) {
            removeActiveRequest(villager, active);
            return MovementRequestResult.rejected("expired");
        }
        if (shouldDeferForIdentitySchedule(villager, active.request())) {
            removeActiveRequest(villager, active);
            return MovementRequestResult.deferred("deferred_by_schedule");
        }
        if (shouldDeferForNightSleep(villager, active.request())) {
            removeActiveRequest(villager, active);
            return MovementRequestResult.deferred("deferred_by_sleep");
        }
        return active.lastStatus();
    }

    /**
     * Keeps the request but marks it deferred and drops its walk target; the next tick finds no
     * matching target and reapplies unless another deferral holds.
     */
    public static void deferActiveRequest(class_1646 villager, String reason) {
        ActiveMovementRequest active = getLiveActiveRequest(villager);
        if (active == null) {
            return;
        }
        clearOwnedWalkTarget(villager, active);
        ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.deferred(reason)));
    }

    /**
     * Returns true only while the request is actively driving the villager's movement this tick.
     * Schedule, sleep, expiry and completion remove the request, while panic, crowding and
     * workload only change its stored status.
     */
    public static boolean tickMovementRequest(
            class_1646 villager,
            CrowdInfo crowdInfo,
            VillagerPerformanceGovernor governor,
            boolean activeOrRecentPanic
    ) {
        ActiveMovementRequest active = ACTIVE_REQUESTS.get(villager);
        if (active == null) {
            return false;
        }
        if (isExpired(villager, active)) {
            removeActiveRequest(villager, active);
            VillagerDiagnostics.debug(villager, "External movement request expired: " + active.request().reason());
            return false;
        }

        MovementRequest request = active.request();
        if (shouldDeferForIdentitySchedule(villager, request)) {
            removeActiveRequest(villager, active);
            VillagerDiagnostics.debug(villager, "Cleared identity movement request because the social window ended: " + request.reason());
            return false;
        }
        if (shouldDeferForNightSleep(villager, request)) {
            removeActiveRequest(villager, active);
            VillagerDiagnostics.debug(villager, "Cleared external movement request because night sleep has priority: " + request.reason());
            return false;
        }
        // Completion is measured from the villager's block position, e.g. range 2 finishes once it
        // is within 2 blocks of the target.
        if (villager.method_24515().method_19771(request.targetPos(), request.completionRange())) {
            removeActiveRequest(villager, active);
            VillagerDiagnostics.debug(villager, "External movement request completed: " + request.reason());
            return false;
        }
        // Panic deferral keeps the request stored, so it resumes once panic ends.
        if (activeOrRecentPanic && !request.allowedDuringPanic() && request.priority() != MovementPriority.PANIC_SAFE) {
            ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.deferred("deferred_by_panic")));
            return false;
        }
        if (crowdInfo != null
                && crowdInfo.isSevere()
                && request.skipDuringSevereCrowding()
                && request.priority() != MovementPriority.URGENT
                && request.priority() != MovementPriority.PANIC_SAFE) {
            ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.deferred("deferred_by_crowding")));
            return false;
        }
        // Only LOW requests yield to the governor here.
        if (governor != null && !governor.shouldRunNonUrgentWork(villager) && request.priority() == MovementPriority.LOW) {
            ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.deferred("deferred_by_recent_panic")));
            return false;
        }

        // Throttle: if applied at age 500 and the brain still targets within 1.5 blocks, ages 501
        // to 519 return true without rewriting, and age 520 rewrites. A deferred status is
        // switched back to accepted.
        if (active.lastAppliedAge() != Integer.MIN_VALUE
                && villager.field_6012 - active.lastAppliedAge() < REAPPLY_INTERVAL_TICKS
                && hasMatchingWalkTarget(villager, request.targetPos())) {
            if (!active.lastStatus().accepted()) {
                ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.accepted("applied")));
            }
            return true;
        }

        // Identity work budget is consulted only when a rewrite would actually happen, and never
        // for URGENT or PANIC_SAFE requests.
        if (governor != null && isIdentityRequest(request) && !isUrgent(request) && !governor.tryStartOptionalWork(villager, "identity-external-movement")) {
            ACTIVE_REQUESTS.put(villager, active.withStatus(MovementRequestResult.deferred("deferred_by_workload")));
            return false;
        }

        applyWalkTarget(villager, request);
        ACTIVE_REQUESTS.put(villager, active.markApplied(villager.field_6012));
        return true;
    }

    /**
     * Erases the field_19293 memory, then writes the walk-target memory with the request's speed
     * and completion range.
     */
    private static void applyWalkTarget(class_1646 villager, MovementRequest request) {
        class_4095<class_1646> brain = villager.method_18868();
        brain.method_18875(class_4140.field_19293);
        brain.method_18878(class_4140.field_18445, new class_4142(request.targetPos(), request.speed(), request.completionRange()));
        VillagerDiagnostics.debug(villager, "Applied external movement request from " + request.requesterModId() + " target=" + request.targetPos() + " reason=" + request.reason());
    }

    /**
     * Compares the position the walk target points at with the request target, allowing 1.5 blocks
     * of difference.
     */
    private static boolean hasMatchingWalkTarget(class_1646 villager, class_2338 target) {
        Optional<class_4142> walkTarget = getMemory(villager.method_18868(), class_4140.field_18445);
        return walkTarget
                .map(current -> current.method_19094().method_18989())
                .filter(pos -> pos.method_19771(target, 1.5D))
                .isPresent();
    }

    /**
     * Ownership rule: a walk target is cleared only if this request was applied and the brain
     * still aims at its target, so a target set by other code survives.
     */
    private static void clearOwnedWalkTarget(class_1646 villager, ActiveMovementRequest active) {
        if (active == null || active.lastAppliedAge() == Integer.MIN_VALUE || !hasMatchingWalkTarget(villager, active.request().targetPos())) {
            return;
        }
        class_4095<class_1646> brain = villager.method_18868();
        brain.method_18875(class_4140.field_18445);
        brain.method_18875(class_4140.field_19293);
    }

    private static void removeActiveRequest(class_1646 villager, ActiveMovementRequest active) {
        clearOwnedWalkTarget(villager, active);
        // The two-argument remove deletes the entry only if it still maps to this exact record, so
        // a newer request stored meanwhile is kept.
        ACTIVE_REQUESTS.remove(villager, active);
    }

    private static ActiveMovementRequest getLiveActiveRequest(class_1646 villager) {
        if (villager == null) {
            return null;
        }
        ActiveMovementRequest active = ACTIVE_REQUESTS.get(villager);
        if (active != null && isExpired(villager, active)) {
            removeActiveRequest(villager, active);
            return null;
        }
        return active;
    }

    /**
     * Start age is expiresAtAge minus duration. With expiry 1300 and duration 300, the start is
     * 1000, so the request expires at age 1300 or when age drops below 800.
     */
    private static boolean isExpired(class_1646 villager, ActiveMovementRequest active) {
        // Also expire when the villager's age is far below the age at which the request was submitted.
        return villager.field_6012 >= active.expiresAtAge() || villager.field_6012 < active.expiresAtAge() - active.request().durationTicks() - 200;
    }

    /**
     * Applies only to requests from the identity mod, and URGENT or PANIC_SAFE ones bypass the
     * window.
     */
    private static boolean shouldDeferForIdentitySchedule(class_1646 villager, MovementRequest request) {
        return isIdentityRequest(request)
                && !isUrgent(request)
                && !isIdentitySocialWindow(villager);
    }

    /**
     * At night, everything except PANIC_SAFE priority and HOME or SHELTER targets yields to sleep.
     */
    private static boolean shouldDeferForNightSleep(class_1646 villager, MovementRequest request) {
        return villager.method_37908().method_23886()
                && request.priority() != MovementPriority.PANIC_SAFE
                && request.targetType() != MovementTargetType.HOME
                && request.targetType() != MovementTargetType.SHELTER;
    }

    private static boolean isIdentityRequest(MovementRequest request) {
        return IDENTITY_MOD_ID.equals(request.requesterModId());
    }

    private static boolean isUrgent(MovementRequest request) {
        return request.priority() == MovementPriority.URGENT || request.priority() == MovementPriority.PANIC_SAFE;
    }

    /**
     * Time is reduced to a day tick, e.g. 37000 gives 13000, which is inside the window, while
     * 13001 is outside. A negative time gives a negative remainder and fails both ranges.
     */
    private static boolean isIdentitySocialWindow(class_1646 villager) {
        long timeOfDay = villager.method_37908().method_8532() % 24_000L;
        return (timeOfDay >= 0L && timeOfDay < IDENTITY_EARLY_SOCIAL_END)
                || (timeOfDay >= IDENTITY_MEETING_START && timeOfDay <= IDENTITY_MEETING_END);
    }

    /**
     * Treats a null Optional from the brain as an empty one.
     */
    private static <T> Optional<T> getMemory(class_4095<class_1646> brain, class_4140<T> type) {
        Optional<T> memory = brain.method_46873(type);
        return memory == null ? Optional.empty() : memory;
    }

    /**
     * lastAppliedAge holds Integer.MIN_VALUE until the walk target is first written.
     */
    private record ActiveMovementRequest(
            MovementRequest request,
            int expiresAtAge,
            int lastAppliedAge,
            MovementRequestResult lastStatus
    ) {
        private ActiveMovementRequest(MovementRequest request, int expiresAtAge, MovementRequestResult lastStatus) {
            this(request, expiresAtAge, Integer.MIN_VALUE, lastStatus);
        }

        /**
         * Applying always resets the status to accepted("applied"), replacing any earlier
         * deferral.
         */
        private ActiveMovementRequest markApplied(int age) {
            return new ActiveMovementRequest(request, expiresAtAge, age, MovementRequestResult.accepted("applied"));
        }

        /**
         * Keeps lastAppliedAge so the reapply throttle continues across status changes.
         */
        private ActiveMovementRequest withStatus(MovementRequestResult status) {
            return new ActiveMovementRequest(request, expiresAtAge, lastAppliedAge, status);
        }
    }
}
