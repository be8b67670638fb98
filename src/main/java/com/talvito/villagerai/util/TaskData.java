/*
 * Keeps one villager's durable bed, workplace and meeting-point anchors, along with abandoned,
 * pending and relocation-candidate variants of each, and saves and loads them as a nested compound
 * under NBT_KEY. Each captureFromBrain pass compares the live brain memories with the saved
 * anchors and picks a winner for each one: a valid saved bed or bell always wins, while the
 * workplace goes through a scored contest. getAuthoritativeNavigationTarget, the night-sleep
 * methods and the missing-bed scan all read the same anchors, and they share one temporarily
 * unreachable target, the assisted-waypoint pair and a per-tick workplace-authority cache. Callers
 * must drive the tick methods for cooldowns and route health. cleanupLegacyTransientPoiMemory only
 * has an effect after readFromNBT.
 */
package com.talvito.villagerai.util;

import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.navigation.AnchorHealthTracker;
import com.talvito.villagerai.navigation.VillageTopologyMemory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4153;
import net.minecraft.class_4208;
import net.minecraft.class_7477;

/**
 * Persisted village anchors, relocation state and route health for one villager.
 */
public class TaskData {
    
    /**
     * Key of the nested compound that holds everything writeToNBT stores. readFromNBT returns
     * immediately when this key is absent, leaving every field as it was.
     */
    public static final String NBT_KEY = "VillagerAI_Tasks";
    
    /**
     * The three active anchors. Nearly every decision in the class reads them: brain restoration,
     * navigation priority, health tracking and relocation exclusion. When a villager is supplied,
     * bedPos passes through normalizeBedPos, so either half of a double bed ends up stored as one
     * block.
     */
    private class_2338 bedPos;
    private class_2338 workplacePos;
    private class_2338 meetingPointPos;
    /**
     * Previous anchors, recorded whenever a setter or rebind replaces an anchor with a different
     * position, or when a failed sleep bed is released. They are persisted, count as excluded in
     * isRelocationExcludedAnchor, and appear in the relocation-accepted log.
     */
    private class_2338 abandonedBedPos;
    private class_2338 abandonedWorkplacePos;
    private class_2338 abandonedMeetingPointPos;
    /**
     * Relocation candidate triple. observeRelocationCandidate sets it, and markRelocationAccepted
     * and clearRelocationCandidate clear it. hasRelocationCandidate needs at least one of the
     * three to be non-null.
     */
    private class_2338 candidateBedPos;
    private class_2338 candidateWorkplacePos;
    private class_2338 candidateMeetingPointPos;
    /**
     * Brain memories that differ from a saved anchor while that saved anchor stays in charge. Each
     * observation of the same position adds 20 to the matching pending tick counter.
     */
    private class_2338 pendingBedPos;
    private class_2338 pendingWorkplacePos;
    private class_2338 pendingMeetingPointPos;
    /**
     * Assisted-routing pair set by markAssistedWaypoint. It is not written to NBT, so it is lost
     * on reload, and many paths clear it whenever a live or scheduled target disagrees with it.
     */
    private class_2338 assistedWaypointPos;
    private class_2338 assistedFinalTargetPos;
    /**
     * Only one suppressed target exists at a time. isTargetTemporarilyUnreachable matches any
     * position within 2 blocks of it, and only while temporarilyUnreachableCooldownTicks is above
     * zero.
     */
    private class_2338 temporarilyUnreachableTargetPos;

    /**
     * Transitions: observeRelocationCandidate sets RELOCATION_CANDIDATE and markRelocationAccepted
     * sets REBOUND_TO_NEW_VILLAGE. tickRelocationTimers returns REBOUND to STABLE once the
     * cooldown reaches zero. markPanicIgnored sets PANIC_IGNORED. clearRelocationCandidate resets
     * any state except REBOUND to STABLE.
     */
    public enum RelocationState {
        STABLE,
        RELOCATION_CANDIDATE,
        REBOUND_TO_NEW_VILLAGE,
        PANIC_IGNORED
    }

    /**
     * getAnchorTypeForTarget returns UNKNOWN for a target that is not within 2 blocks of any saved
     * anchor, and every route-health method then ignores that target.
     */
    public enum AnchorType {
        HOME,
        JOB_SITE,
        MEETING_POINT,
        UNKNOWN
    }
    
    /**
     * World time from method_8510, refreshed on anchor changes and relocation events. It changes
     * only when a villager is passed in; the villager-less setters leave it unchanged.
     */
    private long lastTaskTime;
    private RelocationState relocationState;
    private int relocationStabilityTicks;
    private int relocationCooldownTicks;
    private int pendingBedTicks;
    private int pendingWorkplaceTicks;
    private int pendingMeetingPointTicks;
    /**
     * Number of completed full scans that found no bed, capped at 2. It selects the delay in
     * getMissingBedSearchDelayTicks and is persisted, so the backoff survives a reload.
     */
    private int missingBedSearchFailures;
    private int temporarilyUnreachableCooldownTicks;
    private final AnchorHealthTracker anchorHealthTracker;
    private final VillageTopologyMemory topologyMemory;
    /**
     * Set by readFromNBT when the legacy POIPos key is present. cleanupLegacyTransientPoiMemory
     * consumes it exactly once.
     */
    private boolean legacyTransientPoiLoaded;
    /**
     * Workplace-authority cache, keyed by the villager's age counter field_6012 and by the brain
     * workplace passed in. Integer.MIN_VALUE and a null authority mean empty. Any change to an
     * anchor or to suppression must call invalidateWorkplaceAuthorityCache, or a stale winner
     * could be returned within the same tick.
     */
    private int cachedWorkplaceAuthorityAge = Integer.MIN_VALUE;
    private class_2338 cachedBrainWorkplace;
    private WorkplaceAuthority cachedWorkplaceAuthority;
    /**
     * Integer.MIN_VALUE in these age fields means "never"; every throttle check tests for it
     * before subtracting.
     */
    private int lastAuthorityLogAge = Integer.MIN_VALUE;
    private int lastMissingBedSearchAge = Integer.MIN_VALUE;
    private int lastAnchorFailureAge = Integer.MIN_VALUE;
    private int sleepRepairStartAge = Integer.MIN_VALUE;
    private int lastSleepRepairAge = Integer.MIN_VALUE;
    private int lastNightSleepPriorityAge = Integer.MIN_VALUE;
    /**
     * Sleep-entry failure tracking for the bed in sleepRepairBedPos. trackFailedSleepEntry updates
     * it and clearSleepRepairState resets it.
     */
    private int sleepRepairAttempts;
    private class_2338 lastAnchorFailureTarget;
    private class_2338 sleepRepairBedPos;
    private String lastAnchorFailureReason = "";
    private String lastAuthorityLogKey = "";
    /**
     * Non-null only while an incremental bed scan is in progress; each later capture continues it
     * by one budgeted slice. clearMissingBedScan drops it together with the origin and the
     * reserved snapshot.
     */
    private Iterator<class_2338> missingBedScanIterator;
    private class_2338 missingBedScanOrigin;
    /**
     * Starts as an immutable empty set. collectReservedBeds replaces it with a HashSet before a
     * scan iterator is ever created, and that ordering is what lets processMissingBedScanSlice add
     * entries to it.
     */
    private Set<class_2338> missingBedReservedPositions = Set.of();

    /**
     * Each observation of an unchanged pending candidate adds this many ticks to its counter.
     * resolveWorkplaceAuthority turns the workplace counter into brain score at 1 point per 20
     * ticks, capped at 20.
     */
    private static final int WORKPLACE_CANDIDATE_OBSERVATION_TICKS = 20;
    private static final int HOME_CANDIDATE_OBSERVATION_TICKS = 20;
    private static final int MEETING_CANDIDATE_OBSERVATION_TICKS = 20;
    /**
     * Delays between missing-bed searches by failure count: 160 ticks with no failures, 320 after
     * one, and 600 after two or more.
     */
    private static final int MISSING_BED_SEARCH_INTERVAL_TICKS = 20 * 8;
    private static final int MISSING_BED_BACKOFF_SECOND_TICKS = 20 * 16;
    private static final int MISSING_BED_BACKOFF_MAX_TICKS = 20 * 30;
    /**
     * Two positions belong to the same village cluster when they are at most 64 blocks apart
     * horizontally and at most 32 apart vertically. Both bounds are inclusive.
     */
    private static final double WORKPLACE_CLUSTER_HORIZONTAL_DISTANCE = 64.0;
    private static final int WORKPLACE_CLUSTER_VERTICAL_DISTANCE = 32;
    /**
     * The outward bed scan and the POI lookup both use an 80-block radius. Vertical reach is 64 in
     * both cases, checked explicitly for POI results.
     */
    private static final int MISSING_BED_SEARCH_RADIUS = 80;
    private static final int MISSING_BED_VERTICAL_RADIUS = 64;
    private static final double BED_OWNER_SEARCH_RADIUS = 96.0;
    /**
     * An anchor farther than 96 blocks horizontally or 64 vertically is never restored to the
     * brain, never treated as authoritative, and has its memories suspended by
     * suspendDistantAnchorMemories.
     */
    private static final double FORCED_ANCHOR_HORIZONTAL_LIMIT = 96.0;
    private static final int FORCED_ANCHOR_VERTICAL_LIMIT = 64;
    /**
     * Time-of-day windows, compared against method_8532 modulo 24000 with inclusive bounds: sunset
     * runs from 10000 to 13000 and work from 2000 to 9000.
     */
    private static final long SUNSET_START_TIME = 10_000L;
    private static final long SUNSET_END_TIME = 13_000L;
    private static final long WORK_START_TIME = 2_000L;
    private static final long WORK_END_TIME = 9_000L;
    private static final int AUTHORITY_LOG_INTERVAL_TICKS = 200;
    /**
     * Sleep repair limits. A repair is allowed at most every 20 ticks. The bed is released once 80
     * ticks have passed since tracking began and at least 3 attempts were counted. A released bed
     * is suppressed for 600 ticks.
     */
    private static final int SLEEP_ENTRY_REPAIR_INTERVAL_TICKS = 20;
    private static final int SLEEP_ENTRY_FAILURE_TICKS = 80;
    private static final int SLEEP_ENTRY_MAX_REPAIRS = 3;
    private static final int FAILED_SLEEP_BED_COOLDOWN_TICKS = 600;
    private static final int NIGHT_SLEEP_PRIORITY_REAPPLY_TICKS = 20;
    
    /**
     * Starts STABLE with empty anchors and fresh health and topology trackers. All age sentinels
     * come from the field initializers.
     */
    public TaskData() {
        this.lastTaskTime = 0;
        this.relocationState = RelocationState.STABLE;
        this.anchorHealthTracker = new AnchorHealthTracker();
        this.topologyMemory = new VillageTopologyMemory();
    }
    
    /**
     * Write task data to NBT compound.
     */
    public void writeToNBT(class_2487 compound) {
        // A null villager sends the save logs to Logger instead of per-villager diagnostics.
        writeToNBT(compound, null);
    }

    /**
     * Stores each position as a three-int array of x, y, z, and always writes the counters and
     * relocation fields. The assisted waypoint, sleep-repair state, workplace cache and
     * in-progress scan are not saved, so a reload starts them fresh.
     */
    public void writeToNBT(class_2487 compound, class_1646 villager) {
        class_2487 taskCompound = new class_2487();
        
        // Save bed position
        if (bedPos != null) {
            // The core anchors are written inline in the same three-int layout that writeBlockPos
            // uses, so readBlockPos could read them too.
            taskCompound.method_10539("BedPos", 
                new int[]{bedPos.method_10263(), bedPos.method_10264(), bedPos.method_10260()});
            logDebug(villager, "Saving task data - Bed: " + bedPos);
        }
        
        // Save workplace position
        if (workplacePos != null) {
            taskCompound.method_10539("WorkplacePos", 
                new int[]{workplacePos.method_10263(), workplacePos.method_10264(), workplacePos.method_10260()});
            logDebug(villager, "Saving task data - Workplace: " + workplacePos);
        }

        // Save bell position
        if (meetingPointPos != null) {
            taskCompound.method_10539("MeetingPointPos", 
                new int[]{meetingPointPos.method_10263(), meetingPointPos.method_10264(), meetingPointPos.method_10260()});
            logDebug(villager, "Saving task data - Meeting point: " + meetingPointPos);
        }

        writeBlockPos(taskCompound, "AbandonedBedPos", abandonedBedPos);
        writeBlockPos(taskCompound, "AbandonedWorkplacePos", abandonedWorkplacePos);
        writeBlockPos(taskCompound, "AbandonedMeetingPointPos", abandonedMeetingPointPos);
        writeBlockPos(taskCompound, "CandidateBedPos", candidateBedPos);
        writeBlockPos(taskCompound, "CandidateWorkplacePos", candidateWorkplacePos);
        writeBlockPos(taskCompound, "CandidateMeetingPointPos", candidateMeetingPointPos);
        writeBlockPos(taskCompound, "PendingBedPos", pendingBedPos);
        writeBlockPos(taskCompound, "PendingWorkplacePos", pendingWorkplacePos);
        writeBlockPos(taskCompound, "PendingMeetingPointPos", pendingMeetingPointPos);
        taskCompound.method_10569("PendingBedTicks", pendingBedTicks);
        taskCompound.method_10569("PendingWorkplaceTicks", pendingWorkplaceTicks);
        taskCompound.method_10569("PendingMeetingPointTicks", pendingMeetingPointTicks);
        taskCompound.method_10569("MissingBedSearchFailures", missingBedSearchFailures);
        // Suppression is saved only while its cooldown is positive, so an expired target is not
        // revived on load.
        if (temporarilyUnreachableTargetPos != null && temporarilyUnreachableCooldownTicks > 0) {
            writeBlockPos(taskCompound, "TemporarilyUnreachableTargetPos", temporarilyUnreachableTargetPos);
            taskCompound.method_10569("TemporarilyUnreachableCooldownTicks", temporarilyUnreachableCooldownTicks);
        }
        
        taskCompound.method_10544("LastTaskTime", lastTaskTime);
        // Stored by enum name. readFromNBT parses it with valueOf and falls back to STABLE on an
        // unknown name.
        taskCompound.method_10582("RelocationState", relocationState.name());
        taskCompound.method_10569("RelocationStabilityTicks", relocationStabilityTicks);
        taskCompound.method_10569("RelocationCooldownTicks", relocationCooldownTicks);
        // Health and topology each serialize into their own child compound, which they read back
        // in readFromNBT.
        class_2487 anchorHealthCompound = new class_2487();
        anchorHealthTracker.writeToNBT(anchorHealthCompound);
        taskCompound.method_10566("AnchorHealth", anchorHealthCompound);
        class_2487 topologyCompound = new class_2487();
        topologyMemory.writeToNBT(topologyCompound);
        taskCompound.method_10566("VillageTopology", topologyCompound);
        
        compound.method_10566(NBT_KEY, taskCompound);
    }
    
    /**
     * Read task data from NBT compound.
     */
    public void readFromNBT(class_2487 compound) {
        readFromNBT(compound, null);
    }

    /**
     * Keys that are absent behave in two different ways. The three core anchors and the int
     * counters keep whatever the instance already held, while every field loaded through
     * readBlockPos becomes null. Reading into a reused instance therefore mixes old and loaded
     * values.
     */
    public void readFromNBT(class_2487 compound, class_1646 villager) {
        if (!compound.method_10545(NBT_KEY)) {
            logDebug(villager, "No saved task data found");
            return;
        }
        
        class_2487 taskCompound = compound.method_10562(NBT_KEY);
        
        // Read bed position
        if (taskCompound.method_10545("BedPos")) {
            int[] bedArr = taskCompound.method_10561("BedPos");
            // Arrays shorter than three entries are skipped, which leaves the previous anchor in
            // place.
            if (bedArr.length >= 3) {
                bedPos = new class_2338(bedArr[0], bedArr[1], bedArr[2]);
                logInfo(villager, "Loaded task data - Bed: " + bedPos);
            }
        }
        
        // Read workplace position
        if (taskCompound.method_10545("WorkplacePos")) {
            int[] wpArr = taskCompound.method_10561("WorkplacePos");
            if (wpArr.length >= 3) {
                workplacePos = new class_2338(wpArr[0], wpArr[1], wpArr[2]);
                logInfo(villager, "Loaded task data - Workplace: " + workplacePos);
            }
        }

        // Read bell position
        if (taskCompound.method_10545("MeetingPointPos")) {
            int[] meetingArr = taskCompound.method_10561("MeetingPointPos");
            if (meetingArr.length >= 3) {
                meetingPointPos = new class_2338(meetingArr[0], meetingArr[1], meetingArr[2]);
                logInfo(villager, "Loaded task data - Meeting point: " + meetingPointPos);
            }
        }

        abandonedBedPos = readBlockPos(taskCompound, "AbandonedBedPos");
        abandonedWorkplacePos = readBlockPos(taskCompound, "AbandonedWorkplacePos");
        abandonedMeetingPointPos = readBlockPos(taskCompound, "AbandonedMeetingPointPos");
        candidateBedPos = readBlockPos(taskCompound, "CandidateBedPos");
        candidateWorkplacePos = readBlockPos(taskCompound, "CandidateWorkplacePos");
        candidateMeetingPointPos = readBlockPos(taskCompound, "CandidateMeetingPointPos");
        pendingBedPos = readBlockPos(taskCompound, "PendingBedPos");
        pendingWorkplacePos = readBlockPos(taskCompound, "PendingWorkplacePos");
        pendingMeetingPointPos = readBlockPos(taskCompound, "PendingMeetingPointPos");
        if (taskCompound.method_10545("PendingBedTicks")) {
            pendingBedTicks = taskCompound.method_10550("PendingBedTicks");
        }
        if (taskCompound.method_10545("PendingWorkplaceTicks")) {
            pendingWorkplaceTicks = taskCompound.method_10550("PendingWorkplaceTicks");
        }
        if (taskCompound.method_10545("PendingMeetingPointTicks")) {
            pendingMeetingPointTicks = taskCompound.method_10550("PendingMeetingPointTicks");
        }
        if (taskCompound.method_10545("MissingBedSearchFailures")) {
            missingBedSearchFailures = taskCompound.method_10550("MissingBedSearchFailures");
        }
        temporarilyUnreachableTargetPos = readBlockPos(taskCompound, "TemporarilyUnreachableTargetPos");
        if (taskCompound.method_10545("TemporarilyUnreachableCooldownTicks")) {
            temporarilyUnreachableCooldownTicks = taskCompound.method_10550("TemporarilyUnreachableCooldownTicks");
        }
        // Legacy keys are only logged. POIPos also sets the one-shot flag that
        // cleanupLegacyTransientPoiMemory later consumes.
        if (taskCompound.method_10545("LastWalkTargetPos")) {
            logDebug(villager, "Ignoring legacy LastWalkTargetPos; temporary vanilla movement is no longer persisted");
        }
        if (taskCompound.method_10545("POIPos")) {
            logDebug(villager, "Ignoring legacy POIPos task data; vanilla owns transient POI claim memories");
            legacyTransientPoiLoaded = true;
        }
        
        lastTaskTime = taskCompound.method_10537("LastTaskTime");
        if (taskCompound.method_10545("RelocationState")) {
            // An unrecognized state name resets relocation to STABLE rather than failing the load.
            try {
                relocationState = RelocationState.valueOf(taskCompound.method_10558("RelocationState"));
            } catch (IllegalArgumentException ignored) {
                relocationState = RelocationState.STABLE;
            }
        }
        if (taskCompound.method_10545("RelocationStabilityTicks")) {
            relocationStabilityTicks = taskCompound.method_10550("RelocationStabilityTicks");
        }
        if (taskCompound.method_10545("RelocationCooldownTicks")) {
            relocationCooldownTicks = taskCompound.method_10550("RelocationCooldownTicks");
        }
        if (taskCompound.method_10545("AnchorHealth")) {
            anchorHealthTracker.readFromNBT(taskCompound.method_10562("AnchorHealth"));
        }
        if (taskCompound.method_10545("VillageTopology")) {
            topologyMemory.readFromNBT(taskCompound.method_10562("VillageTopology"));
        }
        // The anchors may have changed, so any cached workplace decision for the current age must
        // be dropped.
        invalidateWorkplaceAuthorityCache();
    }

    /**
     * Needs a prior readFromNBT that saw POIPos. It forgets the brain's POTENTIAL_JOB_SITE memory
     * once and then clears the flag, so later calls do nothing.
     */
    public void cleanupLegacyTransientPoiMemory(class_1646 villager) {
        if (!legacyTransientPoiLoaded) {
            return;
        }
        villager.method_18868().method_18875(class_4140.field_25160);
        VillagerDiagnostics.info(villager, "Cleared legacy POTENTIAL_JOB_SITE memory once; vanilla will recalculate workstation claims");
        legacyTransientPoiLoaded = false;
    }
    
    /**
     * Read active vanilla brain memories into durable TaskData anchors.
     */
    public void captureFromBrain(class_1646 villager) {
        // Shorthand overloads. They capture stable anchors and check the walk target, with
        // ticksSinceLoad set to Integer.MAX_VALUE and panic set to false.
        captureFromBrain(villager, true);
    }

    public void captureFromBrain(class_1646 villager, boolean captureStableAnchors) {
        captureFromBrain(villager, captureStableAnchors, true);
    }

    public void captureFromBrain(class_1646 villager, boolean captureStableAnchors, boolean captureWalkTarget) {
        captureFromBrain(villager, captureStableAnchors, captureWalkTarget, Integer.MAX_VALUE, false);
    }

    /**
     * Captures HOME, JOB_SITE and MEETING_POINT in that order, then runs the missing-bed fallback,
     * then refills the brain from saved anchors. Running the restore last re-fills any memory that
     * a capture just forgot. The walk-target part only manages assisted state. A suppressed target
     * is left alone. A target that equals the assisted waypoint clears assisted state only when it
     * is also a core anchor, and any other target clears it because the brain has moved on.
     */
    public void captureFromBrain(class_1646 villager, boolean captureStableAnchors, boolean captureWalkTarget, int ticksSinceLoad, boolean activeOrRecentPanic) {
        var brain = villager.method_18868();
        if (captureStableAnchors) {
            getMemory(brain, class_4140.field_18438).map(class_4208::comp_2208)
                .ifPresent(pos -> captureBedFromBrain(villager, pos));
            getMemory(brain, class_4140.field_18439).map(class_4208::comp_2208)
                .ifPresent(pos -> captureWorkplaceFromBrain(villager, pos));
            getMemory(brain, class_4140.field_18440).map(class_4208::comp_2208)
                .ifPresent(pos -> captureMeetingPointFromBrain(villager, pos));
            // Runs before the restore so that a bed found here is already saved when
            // restoreCoreMemoriesToBrain checks HOME.
            ensureMissingBedFallback(villager, ticksSinceLoad, activeOrRecentPanic);
            restoreCoreMemoriesToBrain(villager);
        }
        if (!captureWalkTarget) {
            return;
        }
        var walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent()) {
            class_2338 targetPos = walkTarget.get().method_19094().method_18989();
            if (isTargetTemporarilyUnreachable(targetPos)) {
                return;
            }
            if (Objects.equals(targetPos, assistedWaypointPos)) {
                if (isCoreAnchorTarget(targetPos)) {
                    clearAssistedWaypoint(villager);
                }
            } else {
                clearAssistedWaypoint(villager);
            }
        }
    }

    /**
     * Writes saved anchors back into the brain when they are in forced range, not suppressed, and
     * still the right block type. HOME is rewritten when the memory points at a different physical
     * bed, and MEETING_POINT when it differs at all. JOB_SITE is written only into an empty
     * memory, leaving a differing job site to the workplace authority. Returns true if any memory
     * was written.
     */
    public boolean restoreCoreMemoriesToBrain(class_1646 villager) {
        var brain = villager.method_18868();
        boolean restored = false;

        if (bedPos != null
            && isWithinForcedAnchorRange(villager, bedPos)
            && !isTargetTemporarilyUnreachable(bedPos)
            && isStillBed(villager, bedPos)
            && !memoryMatchesHome(villager, brain, bedPos)) {
            brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), bedPos));
            VillagerDiagnostics.info(villager, "Restored HOME memory from saved bed: " + bedPos);
            restored = true;
        }

        if (workplacePos != null
            && isWithinForcedAnchorRange(villager, workplacePos)
            && !isTargetTemporarilyUnreachable(workplacePos)
            && isStillWorkstation(villager, workplacePos)
            && getMemory(brain, class_4140.field_18439).isEmpty()) {
            brain.method_18878(class_4140.field_18439, class_4208.method_19443(villager.method_37908().method_27983(), workplacePos));
            VillagerDiagnostics.info(villager, "Restored JOB_SITE memory from saved workplace: " + workplacePos);
            restored = true;
        }

        if (meetingPointPos != null
            && isWithinForcedAnchorRange(villager, meetingPointPos)
            && !isTargetTemporarilyUnreachable(meetingPointPos)
            && isStillMeetingPoint(villager, meetingPointPos)
            && !memoryMatches(brain, class_4140.field_18440, meetingPointPos)) {
            brain.method_18878(class_4140.field_18440, class_4208.method_19443(villager.method_37908().method_27983(), meetingPointPos));
            VillagerDiagnostics.info(villager, "Restored MEETING_POINT memory from saved bell: " + meetingPointPos);
            restored = true;
        }

        return restored;
    }

    public boolean repairNightSleepMemory(class_1646 villager) {
        return repairNightSleepMemory(villager, false);
    }

    /**
     * Repairs sleep memory when the villager is within 3 blocks of its valid saved bed at night
     * and not already sleeping. It returns true when it changed state, either by repairing
     * memories or by releasing the bed. Each repair, and each quiet check while everything already
     * looks right, feeds trackFailedSleepEntry, which releases the bed after repeated failed sleep
     * entries.
     */
    public boolean repairNightSleepMemory(class_1646 villager, boolean dangerActive) {
        if (!villager.method_37908().method_23886() || villager.method_6113() || !isAuthoritativeSavedHomeValid(villager)) {
            clearSleepRepairState();
            return false;
        }

        // Normalization can move a foot-half position to the other block. When it does, the saved
        // bed is rewritten to the normalized block just below.
        class_2338 sleepBed = normalizeBedPos(villager, bedPos);
        if (sleepBed == null || !isStillBed(villager, sleepBed)) {
            releaseFailedSleepBed(villager, bedPos, "saved HOME is no longer a usable bed block");
            return true;
        }
        if (!Objects.equals(sleepBed, bedPos)) {
            setBedPos(sleepBed, villager);
        }
        // Far from the bed this method does nothing, and any earlier repair tracking is reset.
        if (!villager.method_24515().method_19771(sleepBed, 3.0)) {
            clearSleepRepairState();
            return false;
        }

        var brain = villager.method_18868();
        if (dangerActive && isSleepBlockedByDangerMemory(brain)) {
            clearSleepRepairState();
            return false;
        }
        // An occupied bed cannot be entered, so the saved HOME is released and suppressed rather
        // than retried.
        if (isBedOccupied(villager, sleepBed)) {
            releaseFailedSleepBed(villager, sleepBed, "saved HOME is occupied while this villager is awake");
            return true;
        }

        boolean homeMismatch = !memoryMatchesHome(villager, brain, sleepBed);
        var walkTarget = getMemory(brain, class_4140.field_18445);
        // A walk target conflicts when it is neither the same physical bed nor within 2 blocks of
        // it. For a bed at (10,64,10), a target at (30,64,10) conflicts, but the bed's other half
        // does not.
        boolean conflictingWalkTarget = walkTarget
            .map(target -> target.method_19094().method_18989())
            .filter(target -> !samePhysicalBed(villager, target, sleepBed)
                && !target.method_19771(sleepBed, 2.0))
            .isPresent();
        // Empty memory here, a correct HOME and no conflicting walk target mean nothing to repair.
        // The attempt still counts toward failure tracking.
        boolean reachMemoryEmpty = getMemory(brain, class_4140.field_19293).isEmpty();
        if (!homeMismatch && !conflictingWalkTarget && reachMemoryEmpty) {
            return trackFailedSleepEntry(villager, sleepBed, false);
        }

        // Throttles repairs to one per 20 ticks of age. A negative difference, from an age below
        // the recorded one, skips the throttle instead of blocking forever.
        if (lastSleepRepairAge != Integer.MIN_VALUE
            && villager.field_6012 - lastSleepRepairAge >= 0
            && villager.field_6012 - lastSleepRepairAge < SLEEP_ENTRY_REPAIR_INTERVAL_TICKS) {
            return trackFailedSleepEntry(villager, sleepBed, false);
        }

        // Rewrites HOME to the normalized bed and forgets two navigation memories. WALK_TARGET is
        // forgotten only when it pointed elsewhere, so a correct approach is kept.
        brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), sleepBed));
        brain.method_18875(class_4140.field_19293);
        brain.method_18875(class_4140.field_19007);
        if (conflictingWalkTarget) {
            brain.method_18875(class_4140.field_18445);
        }
        clearAssistedWaypoint(villager);
        lastSleepRepairAge = villager.field_6012;
        logAuthorityDecision(
            villager,
            "home-night-sleep-repair",
            "Night sleep repair restored authoritative HOME " + VillagerDiagnostics.describeBlock(sleepBed)
                + " and cleared stale sleep navigation state"
        );
        trackFailedSleepEntry(villager, sleepBed, true);
        return true;
    }

    /**
     * Steers an awake villager toward its valid owned bed at night when no danger is active.
     * Within 3 blocks it hands over to repairNightSleepMemory. A vanished or occupied bed is
     * released. Otherwise it clears external movement and writes HOME plus a new WALK_TARGET at
     * the bed, at most once per 20 ticks unless a conflicting walk target forces it. Returns true
     * when it changed state.
     */
    public boolean enforceNightSleepPriority(class_1646 villager, boolean dangerActive) {
        if (!villager.method_37908().method_23886() || villager.method_6113() || dangerActive
            || !isAuthoritativeSavedHomeValid(villager)) {
            return false;
        }

        class_2338 sleepBed = normalizeBedPos(villager, bedPos);
        if (sleepBed == null || !isStillBed(villager, sleepBed)) {
            releaseFailedSleepBed(villager, bedPos, "owned bed vanished during night priority");
            return true;
        }
        if (!Objects.equals(sleepBed, bedPos)) {
            setBedPos(sleepBed, villager);
        }
        if (isBedOccupied(villager, sleepBed)) {
            releaseFailedSleepBed(villager, sleepBed, "owned bed became occupied during night priority");
            return true;
        }

        var brain = villager.method_18868();
        var walkTarget = getMemory(brain, class_4140.field_18445);
        boolean nearOwnedBed = villager.method_24515().method_19771(sleepBed, 3.0);
        boolean conflictingWalkTarget = walkTarget
            .map(target -> target.method_19094().method_18989())
            .filter(target -> !samePhysicalBed(villager, target, sleepBed) && !target.method_19771(sleepBed, 2.0))
            .isPresent();

        // Near the owned bed, defer to the throttled sleep repair path.
        if (nearOwnedBed) {
            return repairNightSleepMemory(villager, false);
        }

        // With no walk target at all, the map yields false, so the villager is re-routed below.
        if (!conflictingWalkTarget
            && memoryMatchesHome(villager, brain, sleepBed)
            && walkTarget.map(target -> target.method_19094().method_18989().method_19771(sleepBed, 3.0)).orElse(false)) {
            // The villager has a sane home assignment and is already walking to or
            // next to it. Let the vanilla routine continue without re-arming it.
            return false;
        }

        // The 20-tick throttle is skipped when a conflicting walk target exists, so a stray
        // destination is overridden at once.
        if (lastNightSleepPriorityAge != Integer.MIN_VALUE
            && villager.field_6012 - lastNightSleepPriorityAge >= 0
            && villager.field_6012 - lastNightSleepPriorityAge < NIGHT_SLEEP_PRIORITY_REAPPLY_TICKS
            && !conflictingWalkTarget) {
            return false;
        }

        VillagerAIMovementApi.clear(villager, null);
        brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), sleepBed));
        brain.method_18875(class_4140.field_19293);
        if (conflictingWalkTarget) {
            brain.method_18875(class_4140.field_18445);
        }
        // The new WALK_TARGET uses 0.55F and 2. restoreWalkTargetToBrain uses 0.6F and 2 for the
        // same constructor.
        brain.method_18878(class_4140.field_18445, new class_4142(sleepBed, 0.55F, 2));
        clearAssistedWaypoint(villager);
        lastNightSleepPriorityAge = villager.field_6012;
        logAuthorityDecision(
            villager,
            "home-night-sleep-priority",
            "Night sleep priority routed villager toward owned HOME " + VillagerDiagnostics.describeBlock(sleepBed)
        );
        return true;
    }

    /**
     * Restore the best known navigation target as WALK_TARGET when the brain
     * currently has none.
     */
    public boolean restoreWalkTargetToBrain(class_1646 villager) {
        class_2338 target = getAuthoritativeNavigationTarget(villager);
        if (target == null) {
            return false;
        }

        var brain = villager.method_18868();
        if (getMemory(brain, class_4140.field_18445).isPresent()) {
            return false;
        }

        brain.method_18878(class_4140.field_18445, new class_4142(target, 0.6F, 2));
        VillagerDiagnostics.info(villager, "Restored WALK_TARGET memory toward best saved navigation target: " + target);
        return true;
    }

    public class_2338 getBestNavigationTarget(class_1646 villager) {
        return getAuthoritativeNavigationTarget(villager);
    }

    /**
     * Priority order: the external movement API's active target; then a live WALK_TARGET that is
     * recognized, not suppressed, not the assisted waypoint and consistent with the authoritative
     * anchors; then night HOME, workplace, sunset meeting point, daytime HOME, a consistent
     * assisted final target, and finally the meeting point. Returns null if none apply. It may
     * clear assisted state as a side effect. At night with a valid HOME at A and an assisted final
     * target 50 blocks away, the assisted pair is cleared and A is returned.
     */
    public class_2338 getAuthoritativeNavigationTarget(class_1646 villager) {
        Optional<class_2338> externalTarget = VillagerAIMovementApi.getActiveTargetForRecovery(villager);
        if (externalTarget.isPresent()) {
            return externalTarget.get();
        }

        var brain = villager.method_18868();
        class_2338 authoritativeHome = getAuthoritativeHome(villager);
        class_2338 authoritativeMeeting = getAuthoritativeMeetingPoint(villager);
        // The workplace winner is computed against the brain's current JOB_SITE, so the returned
        // target may be the brain workplace rather than the saved one.
        class_2338 authoritativeWorkplace = resolveWorkplaceAuthority(
            villager,
            getMemory(brain, class_4140.field_18439).map(class_4208::comp_2208).orElse(null)
        ).target();
        var walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent()) {
            class_2338 target = walkTarget.get().method_19094().method_18989();
            // A live target conflicts when its block is a bed, a workstation or a meeting point
            // but it is not within 2 blocks of the matching authoritative anchor, or when no such
            // anchor exists.
            boolean conflictingHomeTarget = isBedLikeTarget(villager, target)
                && (authoritativeHome == null || !target.method_19771(authoritativeHome, 2.0));
            boolean conflictingWorkplaceTarget = isWorkplaceLikeTarget(villager, target)
                && (authoritativeWorkplace == null || !target.method_19771(authoritativeWorkplace, 2.0));
            boolean conflictingMeetingTarget = isMeetingLikeTarget(villager, target)
                && (authoritativeMeeting == null || !target.method_19771(authoritativeMeeting, 2.0));
            if (!Objects.equals(target, assistedWaypointPos)
                && !isTargetTemporarilyUnreachable(target)
                && isRecognizedMovementTarget(villager, target)
                && !conflictingHomeTarget
                && !conflictingWorkplaceTarget
                && !conflictingMeetingTarget) {
                return target;
            }
            // A live target that is exactly the assisted waypoint and also a core anchor
            // supersedes the assisted route, which is then cleared.
            if (Objects.equals(target, assistedWaypointPos)
                && isCoreAnchorTarget(target)
                && !isTargetTemporarilyUnreachable(target)
                && !conflictingHomeTarget
                && !conflictingWorkplaceTarget
                && !conflictingMeetingTarget) {
                clearAssistedWaypoint(villager);
                VillagerDiagnostics.debug(villager, "Live anchor WALK_TARGET replaced stale assisted route target: " + target);
                return target;
            }
        }
        // No usable live WALK_TARGET; fall back to schedule priorities.
        boolean night = villager.method_37908().method_23886();
        if (night && authoritativeHome != null) {
            clearConflictingAssistedFinal(villager, authoritativeHome, "night HOME priority");
            return authoritativeHome;
        }
        if (authoritativeWorkplace != null) {
            clearConflictingAssistedFinal(villager, authoritativeWorkplace, "workplace priority");
            return authoritativeWorkplace;
        }
        if (isCloseToSunset(villager) && authoritativeMeeting != null) {
            clearConflictingAssistedFinal(villager, authoritativeMeeting, "sunset meeting priority");
            return authoritativeMeeting;
        }
        if (!night && authoritativeHome != null) {
            clearConflictingAssistedFinal(villager, authoritativeHome, "daytime home fallback");
            return authoritativeHome;
        }
        // A stored assisted final target is used only when every anchor-like block it resembles
        // lies within 2 blocks of that authoritative anchor.
        if (assistedFinalTargetPos != null
            && !isTargetTemporarilyUnreachable(assistedFinalTargetPos)
            && (!isBedLikeTarget(villager, assistedFinalTargetPos)
                || (authoritativeHome != null && assistedFinalTargetPos.method_19771(authoritativeHome, 2.0)))
            && (!isWorkplaceLikeTarget(villager, assistedFinalTargetPos)
                || (authoritativeWorkplace != null && assistedFinalTargetPos.method_19771(authoritativeWorkplace, 2.0)))
            && (!isMeetingLikeTarget(villager, assistedFinalTargetPos)
                || (authoritativeMeeting != null && assistedFinalTargetPos.method_19771(authoritativeMeeting, 2.0)))) {
            return assistedFinalTargetPos;
        }
        if (authoritativeMeeting != null) {
            return authoritativeMeeting;
        }
        return null;
    }

    /**
     * Clears the assisted pair when its final target is 2 or more blocks from the anchor the
     * schedule just picked. A null final target or null schedule target leaves it untouched.
     */
    private void clearConflictingAssistedFinal(class_1646 villager, class_2338 scheduledTarget, String reason) {
        if (assistedFinalTargetPos != null && scheduledTarget != null && !assistedFinalTargetPos.method_19771(scheduledTarget, 2.0)) {
            VillagerDiagnostics.debug(
                villager,
                "Clearing stale assisted final target " + assistedFinalTargetPos
                    + " because " + reason + " selected " + scheduledTarget
            );
            clearAssistedWaypoint(villager);
        }
    }

    /**
     * Both positions are stored as given. They are not persisted and are not checked against
     * anchors until a later navigation or capture pass.
     */
    public void markAssistedWaypoint(class_1646 villager, class_2338 waypoint, class_2338 finalTarget) {
        this.assistedWaypointPos = waypoint;
        this.assistedFinalTargetPos = finalTarget;
        VillagerDiagnostics.info(villager, "Marked assisted waypoint " + waypoint + " for final target " + finalTarget);
    }

    public void clearAssistedWaypoint() {
        clearAssistedWaypoint(null);
    }

    /**
     * Always clears both fields and logs only if something was set. A null villager sends the log
     * to Logger.
     */
    public void clearAssistedWaypoint(class_1646 villager) {
        if (assistedWaypointPos != null || assistedFinalTargetPos != null) {
            if (villager != null) {
                VillagerDiagnostics.debug(villager, "Clearing assisted waypoint state");
            } else {
                Logger.debug("Clearing assisted waypoint state");
            }
        }
        assistedWaypointPos = null;
        assistedFinalTargetPos = null;
    }

    /**
     * Writes brain HOME first, forgets one navigation memory, then saves the bed. setBedPos
     * normalizes the position, so the saved bed can differ from the brain HOME when pos is the
     * other half of the bed.
     */
    public void rebindHome(class_1646 villager, class_2338 pos) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), pos));
        brain.method_18875(class_4140.field_19293);
        if (bedPos != null && !Objects.equals(bedPos, pos)) {
            abandonedBedPos = bedPos;
        }
        setBedPos(pos, villager);
        VillagerDiagnostics.info(villager, "Rebound HOME to nearby bed: " + pos);
    }

    /**
     * Same sequence as rebindHome for JOB_SITE. The position is saved without normalization.
     */
    public void rebindWorkplace(class_1646 villager, class_2338 pos) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18439, class_4208.method_19443(villager.method_37908().method_27983(), pos));
        brain.method_18875(class_4140.field_19293);
        if (workplacePos != null && !Objects.equals(workplacePos, pos)) {
            abandonedWorkplacePos = workplacePos;
        }
        setWorkplacePos(pos, villager);
        VillagerDiagnostics.info(villager, "Rebound JOB_SITE to nearby workstation: " + pos);
    }

    /**
     * Unlike the other rebinds, this one does not forget the extra navigation memory.
     */
    public void rebindMeetingPoint(class_1646 villager, class_2338 pos) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18440, class_4208.method_19443(villager.method_37908().method_27983(), pos));
        if (meetingPointPos != null && !Objects.equals(meetingPointPos, pos)) {
            abandonedMeetingPointPos = meetingPointPos;
        }
        setMeetingPointPos(pos, villager);
        VillagerDiagnostics.info(villager, "Rebound MEETING_POINT to nearby bell: " + pos);
    }
    
    /**
     * Check if we have any saved targets from previous session.
     */
    public boolean hasAnySavedTarget() {
        return bedPos != null || workplacePos != null || meetingPointPos != null;
    }

    public boolean hasAnyCoreAnchor() {
        return bedPos != null || workplacePos != null || meetingPointPos != null;
    }

    // Getters & Setters

    public class_2338 getBedPos() { return bedPos; }
    /**
     * Without a villager no normalization occurs, lastTaskTime is unchanged and logs go to Logger.
     */
    public void setBedPos(class_2338 pos) { setBedPos(pos, null); }
    /**
     * Assigning an equal position has no side effects. A real change resets the sleep-repair and
     * night-priority throttles, drops the workplace cache, lifts suppression that was on the old
     * bed, records the old bed as abandoned, syncs health, clears any pending bed and resets the
     * missing-bed backoff. That last step aborts any scan in progress.
     */
    private void setBedPos(class_2338 pos, class_1646 villager) {
        if (villager != null && pos != null) {
            pos = normalizeBedPos(villager, pos);
        }
        if (Objects.equals(bedPos, pos)) {
            return;
        }
        clearSleepRepairState();
        lastNightSleepPriorityAge = Integer.MIN_VALUE;
        invalidateWorkplaceAuthorityCache();
        class_2338 oldBed = bedPos;
        if (oldBed != null && !Objects.equals(oldBed, pos) && isTargetTemporarilyUnreachable(oldBed)) {
            clearTemporaryUnreachableTarget(villager, "authoritative bed changed from suppressed old anchor");
        }
        logAnchorChange(villager, "Setting bed position: " + pos);
        if (oldBed != null && !Objects.equals(oldBed, pos)) {
            abandonedBedPos = oldBed;
        }
        bedPos = pos;
        anchorHealthTracker.syncAnchor(AnchorType.HOME, pos);
        clearPendingBed(villager, "accepted bed is now stable");
        resetMissingBedBackoff();
        lastTaskTime = villager == null ? lastTaskTime : villager.method_37908().method_8510();
    }

    /**
     * A differing brain HOME loses when the saved bed is authoritative: it is recorded as pending,
     * brain HOME is set back to the saved bed, and a walk target near the candidate is dropped.
     * Pending ticks do not decide this outcome. The brain bed wins only once the saved bed fails
     * isAuthoritativeSavedHomeValid, and then only if it is itself a bed and not suppressed.
     */
    private void captureBedFromBrain(class_1646 villager, class_2338 brainBed) {
        if (brainBed == null) {
            return;
        }
        brainBed = normalizeBedPos(villager, brainBed);

        if (bedPos != null && !Objects.equals(bedPos, brainBed)) {
            if (isAuthoritativeSavedHomeValid(villager)) {
                observePendingBed(villager, brainBed);
                restoreSavedHomeMemory(villager, brainBed);
                logAuthorityDecision(
                    villager,
                    "home-saved-winner",
                    "Anchor authority kept saved HOME " + VillagerDiagnostics.describeBlock(bedPos)
                        + " over vanilla candidate " + VillagerDiagnostics.describeBlock(brainBed)
                );
                return;
            }
            // An unusable candidate is forgotten from brain HOME only when it equals the memory
            // exactly; restoreCoreMemoriesToBrain later refills HOME if the saved bed is usable.
            if (!isStillBed(villager, brainBed) || isTargetTemporarilyUnreachable(brainBed)) {
                clearRejectedBrainHome(villager, brainBed, "candidate invalid or suppressed");
                return;
            }
            setBedPos(brainBed, villager);
            var brain = villager.method_18868();
            brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), brainBed));
            brain.method_18875(class_4140.field_19293);
            logAuthorityDecision(
                villager,
                "home-brain-winner",
                "Anchor authority accepted vanilla HOME as replacement bed: " + VillagerDiagnostics.describeBlock(brainBed)
            );
            return;
        }
        // Reached when no bed is saved, or when the normalized brain bed equals the saved one. The
        // bed is adopted if its block is still a bed.
        if (isStillBed(villager, brainBed)) {
            setBedPos(brainBed, villager);
            clearPendingBed(villager, "brain HOME matches saved bed");
        }
    }

    /**
     * Consecutive sightings of the same candidate accumulate: three captures in a row give 20, 40,
     * then 60 ticks. A different candidate restarts the count at 20.
     */
    private void observePendingBed(class_1646 villager, class_2338 brainBed) {
        if (Objects.equals(pendingBedPos, brainBed)) {
            pendingBedTicks += HOME_CANDIDATE_OBSERVATION_TICKS;
        } else {
            pendingBedPos = brainBed;
            pendingBedTicks = HOME_CANDIDATE_OBSERVATION_TICKS;
            VillagerDiagnostics.info(
                villager,
                "Observed new HOME candidate; saved bed remains authoritative: old="
                    + VillagerDiagnostics.describeBlock(bedPos)
                    + " candidate="
                    + VillagerDiagnostics.describeBlock(brainBed)
            );
        }
    }

    private void restoreSavedHomeMemory(class_1646 villager, class_2338 rejectedCandidate) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), bedPos));
        clearWalkTargetNear(villager, rejectedCandidate);
        VillagerDiagnostics.debug(
            villager,
            "Rejected unstable HOME candidate " + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + " and restored saved bed " + VillagerDiagnostics.describeBlock(bedPos)
                + " candidateTicks=" + pendingBedTicks
        );
    }

    private void clearRejectedBrainHome(class_1646 villager, class_2338 rejectedCandidate, String reason) {
        var brain = villager.method_18868();
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18438, rejectedCandidate);
        clearWalkTargetNear(villager, rejectedCandidate);
        logAuthorityDecision(
            villager,
            "home-rejected-brain",
            "Anchor authority rejected vanilla HOME " + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + "; saved bed is protected or no valid bed won. reason=" + reason
        );
    }

    /**
     * The range test duplicates the one inside isAuthoritativeSavedHomeValid. Either failure
     * yields null, so navigation falls through to other anchors.
     */
    private class_2338 getAuthoritativeHome(class_1646 villager) {
        if (isWithinForcedAnchorRange(villager, bedPos) && isAuthoritativeSavedHomeValid(villager)) {
            return bedPos;
        }
        return null;
    }

    /**
     * A saved bed commands only when it exists, is within forced range, still carries the bed tag,
     * is not suppressed and is not marked unhealthy by the health tracker.
     */
    private boolean isAuthoritativeSavedHomeValid(class_1646 villager) {
        return bedPos != null
            && isWithinForcedAnchorRange(villager, bedPos)
            && isStillBed(villager, bedPos)
            && !isTargetTemporarilyUnreachable(bedPos)
            && !isAnchorUnhealthy(bedPos);
    }
    
    public class_2338 getWorkplacePos() { return workplacePos; }
    public void setWorkplacePos(class_2338 pos) { setWorkplacePos(pos, null); }
    /**
     * Same change bookkeeping as setBedPos, without normalization, sleep-state resets or a
     * missing-bed backoff reset.
     */
    private void setWorkplacePos(class_2338 pos, class_1646 villager) {
        if (Objects.equals(workplacePos, pos)) {
            return;
        }
        invalidateWorkplaceAuthorityCache();
        class_2338 oldWorkplace = workplacePos;
        if (oldWorkplace != null && !Objects.equals(oldWorkplace, pos) && isTargetTemporarilyUnreachable(oldWorkplace)) {
            clearTemporaryUnreachableTarget(villager, "authoritative workplace changed from suppressed old anchor");
        }
        logAnchorChange(villager, "Setting workplace position: " + pos);
        if (oldWorkplace != null && !Objects.equals(oldWorkplace, pos)) {
            abandonedWorkplacePos = oldWorkplace;
        }
        workplacePos = pos;
        anchorHealthTracker.syncAnchor(AnchorType.JOB_SITE, pos);
        clearPendingWorkplace(villager, "accepted workplace is now stable");
        lastTaskTime = villager == null ? lastTaskTime : villager.method_37908().method_8510();
    }

    /**
     * A differing brain JOB_SITE is first recorded as pending, so the brain score in
     * resolveWorkplaceAuthority reflects the updated pending ticks. Then the scored winner
     * decides: SAVED restores the saved memory, BRAIN adopts the candidate, and NONE forgets it.
     * With no saved workplace, or an equal one, the brain position is adopted without validation.
     */
    private void captureWorkplaceFromBrain(class_1646 villager, class_2338 brainWorkplace) {
        if (brainWorkplace == null) {
            return;
        }
        if (workplacePos != null && !Objects.equals(workplacePos, brainWorkplace)) {
            observePendingWorkplace(villager, brainWorkplace);
            WorkplaceAuthority authority = resolveWorkplaceAuthority(villager, brainWorkplace);
            if (authority.winner() == WorkplaceWinner.SAVED) {
                restoreSavedWorkplaceMemory(villager, brainWorkplace);
                logAuthorityDecision(
                    villager,
                    "saved-winner",
                    "Anchor authority kept saved JOB_SITE " + VillagerDiagnostics.describeBlock(workplacePos)
                        + " over brain candidate " + VillagerDiagnostics.describeBlock(brainWorkplace)
                        + " reason=" + authority.reason()
                );
            } else if (authority.winner() == WorkplaceWinner.BRAIN) {
                setWorkplacePos(brainWorkplace, villager);
                var brain = villager.method_18868();
                brain.method_18878(class_4140.field_18439, class_4208.method_19443(villager.method_37908().method_27983(), brainWorkplace));
                brain.method_18875(class_4140.field_19293);
                logAuthorityDecision(
                    villager,
                    "brain-winner",
                    "Anchor authority accepted brain JOB_SITE as mod-approved workplace: "
                        + VillagerDiagnostics.describeBlock(brainWorkplace)
                        + " reason=" + authority.reason()
                );
            } else {
                clearRejectedBrainWorkplace(villager, brainWorkplace, authority.reason());
            }
            return;
        }
        setWorkplacePos(brainWorkplace, villager);
        clearPendingWorkplace(villager, "brain workplace matches saved workplace");
    }

    private void observePendingWorkplace(class_1646 villager, class_2338 brainWorkplace) {
        if (Objects.equals(pendingWorkplacePos, brainWorkplace)) {
            pendingWorkplaceTicks += WORKPLACE_CANDIDATE_OBSERVATION_TICKS;
        } else {
            pendingWorkplacePos = brainWorkplace;
            pendingWorkplaceTicks = WORKPLACE_CANDIDATE_OBSERVATION_TICKS;
            VillagerDiagnostics.info(
                villager,
                "Observed new JOB_SITE candidate; waiting before accepting switch: old="
                    + VillagerDiagnostics.describeBlock(workplacePos)
                    + " candidate="
                    + VillagerDiagnostics.describeBlock(brainWorkplace)
            );
        }
    }

    private void restoreSavedWorkplaceMemory(class_1646 villager, class_2338 rejectedCandidate) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18439, class_4208.method_19443(villager.method_37908().method_27983(), workplacePos));
        var walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent() && walkTarget.get().method_19094().method_18989().method_19771(rejectedCandidate, 2.0)) {
            brain.method_18875(class_4140.field_18445);
            brain.method_18875(class_4140.field_19293);
        }
        VillagerDiagnostics.debug(
            villager,
            "Rejected unstable JOB_SITE candidate " + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + " and restored saved workplace " + VillagerDiagnostics.describeBlock(workplacePos)
                + " candidateTicks=" + pendingWorkplaceTicks
        );
    }

    /**
     * Returns the cached result when it was computed at the same age for the same brain workplace.
     * Saved wins if it alone commands, or if its score is at least brain plus 10. Brain wins if it
     * alone commands, or if its score exceeds saved plus 10. Inside that margin, saved wins.
     * Example: saved 110 against brain 103 goes to saved. Saved 70 against brain 120 goes to
     * brain.
     */
    private WorkplaceAuthority resolveWorkplaceAuthority(class_1646 villager, class_2338 brainWorkplace) {
        if (cachedWorkplaceAuthority != null
            && cachedWorkplaceAuthorityAge == villager.field_6012
            && Objects.equals(cachedBrainWorkplace, brainWorkplace)) {
            return cachedWorkplaceAuthority;
        }

        WorkplaceCandidate saved = evaluateSavedWorkplace(villager);
        WorkplaceCandidate brain = evaluateBrainWorkplace(villager, brainWorkplace);
        WorkplaceAuthority authority;

        if (saved.canCommand() && (!brain.canCommand() || saved.score() >= brain.score() + 10)) {
            authority = new WorkplaceAuthority(WorkplaceWinner.SAVED, saved.pos(), saved.reason());
        } else if (brain.canCommand() && (!saved.canCommand() || brain.score() > saved.score() + 10)) {
            authority = new WorkplaceAuthority(WorkplaceWinner.BRAIN, brain.pos(), brain.reason());
        } else if (saved.canCommand()) {
            authority = new WorkplaceAuthority(WorkplaceWinner.SAVED, saved.pos(), saved.reason());
        } else if (brain.canCommand()) {
            authority = new WorkplaceAuthority(WorkplaceWinner.BRAIN, brain.pos(), brain.reason());
        } else {
            // NONE is logged only when there was something to decide between. Its target is null,
            // so navigation falls back to other anchors.
            String reason = "no workplace winner saved=" + saved.reason() + " brain=" + brain.reason();
            if (workplacePos != null || brainWorkplace != null) {
                logAuthorityDecision(
                    villager,
                    "no-winner",
                    "Anchor authority selected no active JOB_SITE; fallback target will be used. " + reason
                );
            }
            authority = new WorkplaceAuthority(WorkplaceWinner.NONE, null, reason);
        }

        cachedWorkplaceAuthorityAge = villager.field_6012;
        cachedBrainWorkplace = brainWorkplace;
        cachedWorkplaceAuthority = authority;
        return authority;
    }

    /**
     * Can command only when the workplace is in forced range, a compatible workstation, not
     * suppressed, not unhealthy, and either fits the village cluster or the villager is standing
     * within 2.75 blocks of it. Score is 100 + health/5 + min(20, 2 × successes) - min(30, 2 ×
     * failures). Health 50 with 3 successes gives 100 + 10 + 6 = 116. Cooldown appears only in the
     * reason text.
     */
    private WorkplaceCandidate evaluateSavedWorkplace(class_1646 villager) {
        if (workplacePos == null) {
            return WorkplaceCandidate.rejected(null, "saved-missing");
        }
        boolean withinForcedRange = isWithinForcedAnchorRange(villager, workplacePos);
        boolean valid = isCompatibleWorkstation(villager, workplacePos);
        boolean suppressed = isTargetTemporarilyUnreachable(workplacePos);
        boolean unhealthy = isAnchorUnhealthy(workplacePos);
        boolean fitsVillage = workplaceFitsVillage(villager, workplacePos);
        boolean atWorkplace = isCurrentlyAtWorkplace(villager, workplacePos);
        int health = anchorHealthTracker.getScore(AnchorType.JOB_SITE, workplacePos);
        int cooldown = anchorHealthTracker.getCooldownTicks(AnchorType.JOB_SITE, workplacePos);
        int failures = anchorHealthTracker.getRecentFailures(AnchorType.JOB_SITE, workplacePos);
        int successes = anchorHealthTracker.getRecentSuccesses(AnchorType.JOB_SITE, workplacePos);
        boolean canCommand = withinForcedRange && valid && !suppressed && !unhealthy && (fitsVillage || atWorkplace);
        int score = canCommand
            ? 100 + health / 5 + Math.min(20, successes * 2) - Math.min(30, failures * 2)
            : -100;
        String reason = "saved inRange=" + withinForcedRange
            + " valid=" + valid
            + " suppressed=" + suppressed
            + " unhealthy=" + unhealthy
            + " fit=" + fitsVillage
            + " currentAccess=" + atWorkplace
            + " health=" + health
            + " cooldown=" + cooldown
            + " failures=" + failures
            + " successes=" + successes;
        return new WorkplaceCandidate(workplacePos, canCommand, score, reason);
    }

    /**
     * Same gates as the saved workplace but without the health check. Score is 80 + min(20,
     * pendingTicks/20), plus 20 when the villager is standing at it. Sixty pending ticks while
     * standing there give 80 + 3 + 20 = 103.
     */
    private WorkplaceCandidate evaluateBrainWorkplace(class_1646 villager, class_2338 brainWorkplace) {
        if (brainWorkplace == null) {
            return WorkplaceCandidate.rejected(null, "brain-missing");
        }
        boolean withinForcedRange = isWithinForcedAnchorRange(villager, brainWorkplace);
        boolean valid = isCompatibleWorkstation(villager, brainWorkplace);
        boolean suppressed = isTargetTemporarilyUnreachable(brainWorkplace);
        boolean fitsVillage = workplaceFitsVillage(villager, brainWorkplace);
        boolean atWorkplace = isCurrentlyAtWorkplace(villager, brainWorkplace);
        boolean canCommand = withinForcedRange && valid && !suppressed && (fitsVillage || atWorkplace);
        int score = canCommand ? 80 + Math.min(20, pendingWorkplaceTicks / 20) + (atWorkplace ? 20 : 0) : -100;
        String reason = "brain inRange=" + withinForcedRange
            + " valid=" + valid
            + " suppressed=" + suppressed
            + " fit=" + fitsVillage
            + " currentAccess=" + atWorkplace
            + " pendingTicks=" + pendingWorkplaceTicks;
        return new WorkplaceCandidate(brainWorkplace, canCommand, score, reason);
    }

    /**
     * Forgets JOB_SITE and POTENTIAL_JOB_SITE only when they equal the rejected position exactly.
     * The walk target and one navigation memory are dropped when the walk target is within 2
     * blocks of it.
     */
    private void clearRejectedBrainWorkplace(class_1646 villager, class_2338 rejectedCandidate, String reason) {
        var brain = villager.method_18868();
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18439, rejectedCandidate);
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_25160, rejectedCandidate);
        var walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent() && walkTarget.get().method_19094().method_18989().method_19771(rejectedCandidate, 2.0)) {
            brain.method_18875(class_4140.field_18445);
            brain.method_18875(class_4140.field_19293);
        }
        logAuthorityDecision(
            villager,
            "rejected-brain",
            "Anchor authority rejected conflicting brain JOB_SITE "
                + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + "; saved workplace is quarantined or no candidate won. reason=" + reason
        );
    }

    /**
     * Checks the cluster against the saved bed first, then the saved meeting point. The villager's
     * own position is used only when neither is saved. A bed at (0,64,0) and a workplace at
     * (50,70,30) are 58.3 apart horizontally and 6 vertically, so the workplace fits.
     */
    private boolean workplaceFitsVillage(class_1646 villager, class_2338 workplace) {
        if (workplace == null) {
            return false;
        }
        if (bedPos != null && isWithinVillageCluster(workplace, bedPos)) {
            return true;
        }
        if (meetingPointPos != null && isWithinVillageCluster(workplace, meetingPointPos)) {
            return true;
        }
        return bedPos == null && meetingPointPos == null && isWithinVillageCluster(workplace, villager.method_24515());
    }

    /**
     * Mirror of workplaceFitsVillage, using the saved workplace in place of the meeting point.
     */
    private boolean meetingPointFitsVillage(class_1646 villager, class_2338 meetingPoint) {
        if (meetingPoint == null) {
            return false;
        }
        if (bedPos != null && isWithinVillageCluster(meetingPoint, bedPos)) {
            return true;
        }
        if (workplacePos != null && isWithinVillageCluster(meetingPoint, workplacePos)) {
            return true;
        }
        return bedPos == null && workplacePos == null && isWithinVillageCluster(meetingPoint, villager.method_24515());
    }

    private boolean isWithinVillageCluster(class_2338 first, class_2338 second) {
        return horizontalDistance(first, second) <= WORKPLACE_CLUSTER_HORIZONTAL_DISTANCE
            && Math.abs(first.method_10264() - second.method_10264()) <= WORKPLACE_CLUSTER_VERTICAL_DISTANCE;
    }

    private boolean isCurrentlyAtWorkplace(class_1646 villager, class_2338 workplace) {
        return workplace != null && villager.method_24515().method_19771(workplace, 2.75);
    }

    /**
     * These classify a target by the block currently at it, not by the saved anchors. That is why
     * any other bed or workstation counts as bed-like or workplace-like.
     */
    private boolean isBedLikeTarget(class_1646 villager, class_2338 target) {
        return target != null && isStillBed(villager, target);
    }

    private boolean isWorkplaceLikeTarget(class_1646 villager, class_2338 target) {
        return target != null && isCompatibleWorkstation(villager, target);
    }

    private boolean isMeetingLikeTarget(class_1646 villager, class_2338 target) {
        return target != null && isStillMeetingPoint(villager, target);
    }

    /**
     * For example, a world time of 34000 gives time of day 10000, which is inside the window. A
     * time of 37500 gives 13500, which is outside it.
     */
    private boolean isCloseToSunset(class_1646 villager) {
        long timeOfDay = villager.method_37908().method_8532() % 24_000L;
        return timeOfDay >= SUNSET_START_TIME && timeOfDay <= SUNSET_END_TIME;
    }

    /**
     * No-op unless a suppression is active. Clearing it invalidates the cache because suppression
     * feeds the workplace scores.
     */
    private void clearTemporaryUnreachableTarget(class_1646 villager, String reason) {
        if (temporarilyUnreachableTargetPos == null || temporarilyUnreachableCooldownTicks <= 0) {
            return;
        }
        VillagerDiagnostics.info(
            villager,
            "Clearing temporary unreachable target "
                + VillagerDiagnostics.describeBlock(temporarilyUnreachableTargetPos)
                + ": " + reason
        );
        invalidateWorkplaceAuthorityCache();
        temporarilyUnreachableTargetPos = null;
        temporarilyUnreachableCooldownTicks = 0;
    }

    /**
     * Drops WALK_TARGET and one navigation memory only when the walk target lies within 2 blocks
     * of the rejected position.
     */
    private void clearWalkTargetNear(class_1646 villager, class_2338 rejectedCandidate) {
        if (rejectedCandidate == null) {
            return;
        }
        var brain = villager.method_18868();
        var walkTarget = getMemory(brain, class_4140.field_18445);
        if (walkTarget.isPresent() && walkTarget.get().method_19094().method_18989().method_19771(rejectedCandidate, 2.0)) {
            brain.method_18875(class_4140.field_18445);
            brain.method_18875(class_4140.field_19293);
        }
    }

    private void clearPendingWorkplace(class_1646 villager, String reason) {
        if (pendingWorkplacePos != null && villager != null) {
            VillagerDiagnostics.debug(villager, "Clearing pending JOB_SITE candidate " + VillagerDiagnostics.describeBlock(pendingWorkplacePos) + ": " + reason);
        }
        pendingWorkplacePos = null;
        pendingWorkplaceTicks = 0;
    }

    private void clearPendingBed(class_1646 villager, String reason) {
        if (pendingBedPos != null && villager != null) {
            VillagerDiagnostics.debug(villager, "Clearing pending HOME candidate " + VillagerDiagnostics.describeBlock(pendingBedPos) + ": " + reason);
        }
        pendingBedPos = null;
        pendingBedTicks = 0;
    }

    private void clearPendingMeetingPoint(class_1646 villager, String reason) {
        if (pendingMeetingPointPos != null && villager != null) {
            VillagerDiagnostics.debug(villager, "Clearing pending MEETING_POINT candidate " + VillagerDiagnostics.describeBlock(pendingMeetingPointPos) + ": " + reason);
        }
        pendingMeetingPointPos = null;
        pendingMeetingPointTicks = 0;
    }

    public class_2338 getMeetingPointPos() { return meetingPointPos; }

    /**
     * Beds are compared as physical beds, so either half matches. Workplaces and meeting points
     * need exact equality. Abandoned anchors also count as excluded.
     */
    public boolean isRelocationExcludedAnchor(class_1646 villager, class_2338 candidate) {
        if (candidate == null) {
            return false;
        }
        // Compare physical beds so either half of an owned bed matches.
        return samePhysicalBed(villager, candidate, bedPos)
            || samePhysicalBed(villager, candidate, abandonedBedPos)
            || Objects.equals(candidate, workplacePos)
            || Objects.equals(candidate, abandonedWorkplacePos)
            || Objects.equals(candidate, meetingPointPos)
            || Objects.equals(candidate, abandonedMeetingPointPos);
    }

    /**
     * Temporarily forget remote anchor memories without deleting the saved
     * TaskData, so vanilla does not keep targeting a far bed, workstation or bell.
     */
    public void suspendDistantAnchorMemories(class_1646 villager) {
        var brain = villager.method_18868();
        suspendDistantMemory(villager, brain, class_4140.field_18438, bedPos);
        suspendDistantMemory(villager, brain, class_4140.field_18439, workplacePos);
        suspendDistantMemory(villager, brain, class_4140.field_18440, meetingPointPos);
    }

    /**
     * Forgets the brain memories while the old workplace is still known, then clears it through
     * setWorkplacePos. That records the position as abandoned before the walk target near it is
     * dropped.
     */
    public void clearWorkplaceForRelocation(class_1646 villager) {
        class_2338 oldWorkplace = workplacePos;
        if (oldWorkplace == null) {
            return;
        }
        forgetGlobalMemoryIfTargetMatches(villager.method_18868(), class_4140.field_18439, oldWorkplace);
        forgetGlobalMemoryIfTargetMatches(villager.method_18868(), class_4140.field_25160, oldWorkplace);
        setWorkplacePos(null, villager);
        clearWalkTargetNear(villager, oldWorkplace);
    }

    public void clearMeetingPointForRelocation(class_1646 villager) {
        class_2338 oldMeeting = meetingPointPos;
        if (oldMeeting == null) {
            return;
        }
        forgetGlobalMemoryIfTargetMatches(villager.method_18868(), class_4140.field_18440, oldMeeting);
        setMeetingPointPos(null, villager);
        clearWalkTargetNear(villager, oldMeeting);
    }

    public void setMeetingPointPos(class_2338 pos) { setMeetingPointPos(pos, null); }
    /**
     * Same change bookkeeping as setWorkplacePos, applied to the bell anchor.
     */
    private void setMeetingPointPos(class_2338 pos, class_1646 villager) {
        if (Objects.equals(meetingPointPos, pos)) {
            return;
        }
        invalidateWorkplaceAuthorityCache();
        class_2338 oldMeeting = meetingPointPos;
        if (oldMeeting != null && !Objects.equals(oldMeeting, pos) && isTargetTemporarilyUnreachable(oldMeeting)) {
            clearTemporaryUnreachableTarget(villager, "authoritative meeting point changed from suppressed old anchor");
        }
        logAnchorChange(villager, "Setting meeting point position: " + pos);
        if (oldMeeting != null && !Objects.equals(oldMeeting, pos)) {
            abandonedMeetingPointPos = oldMeeting;
        }
        meetingPointPos = pos;
        anchorHealthTracker.syncAnchor(AnchorType.MEETING_POINT, pos);
        clearPendingMeetingPoint(villager, "accepted meeting point is now stable");
        lastTaskTime = villager == null ? lastTaskTime : villager.method_37908().method_8510();
    }

    /**
     * Mirrors captureBedFromBrain, except that positions are compared exactly with no
     * normalization. An authoritative saved bell wins, an unusable candidate is forgotten, and a
     * usable one replaces a saved bell that is no longer valid.
     */
    private void captureMeetingPointFromBrain(class_1646 villager, class_2338 brainMeetingPoint) {
        if (brainMeetingPoint == null) {
            return;
        }
        if (meetingPointPos != null && !Objects.equals(meetingPointPos, brainMeetingPoint)) {
            if (isAuthoritativeSavedMeetingPointValid(villager)) {
                observePendingMeetingPoint(villager, brainMeetingPoint);
                restoreSavedMeetingPointMemory(villager, brainMeetingPoint);
                logAuthorityDecision(
                    villager,
                    "meeting-saved-winner",
                    "Anchor authority kept saved MEETING_POINT " + VillagerDiagnostics.describeBlock(meetingPointPos)
                        + " over vanilla candidate " + VillagerDiagnostics.describeBlock(brainMeetingPoint)
                );
                return;
            }
            if (!isStillMeetingPoint(villager, brainMeetingPoint) || isTargetTemporarilyUnreachable(brainMeetingPoint)) {
                clearRejectedBrainMeetingPoint(villager, brainMeetingPoint, "candidate invalid or suppressed");
                return;
            }
            setMeetingPointPos(brainMeetingPoint, villager);
            var brain = villager.method_18868();
            brain.method_18878(class_4140.field_18440, class_4208.method_19443(villager.method_37908().method_27983(), brainMeetingPoint));
            brain.method_18875(class_4140.field_19293);
            logAuthorityDecision(
                villager,
                "meeting-brain-winner",
                "Anchor authority accepted vanilla MEETING_POINT as replacement bell: " + VillagerDiagnostics.describeBlock(brainMeetingPoint)
            );
            return;
        }
        if (isStillMeetingPoint(villager, brainMeetingPoint)) {
            setMeetingPointPos(brainMeetingPoint, villager);
            clearPendingMeetingPoint(villager, "brain MEETING_POINT matches saved bell");
        }
    }

    private void observePendingMeetingPoint(class_1646 villager, class_2338 brainMeetingPoint) {
        if (Objects.equals(pendingMeetingPointPos, brainMeetingPoint)) {
            pendingMeetingPointTicks += MEETING_CANDIDATE_OBSERVATION_TICKS;
        } else {
            pendingMeetingPointPos = brainMeetingPoint;
            pendingMeetingPointTicks = MEETING_CANDIDATE_OBSERVATION_TICKS;
            VillagerDiagnostics.info(
                villager,
                "Observed new MEETING_POINT candidate; saved bell remains authoritative: old="
                    + VillagerDiagnostics.describeBlock(meetingPointPos)
                    + " candidate="
                    + VillagerDiagnostics.describeBlock(brainMeetingPoint)
            );
        }
    }

    private void restoreSavedMeetingPointMemory(class_1646 villager, class_2338 rejectedCandidate) {
        var brain = villager.method_18868();
        brain.method_18878(class_4140.field_18440, class_4208.method_19443(villager.method_37908().method_27983(), meetingPointPos));
        clearWalkTargetNear(villager, rejectedCandidate);
        VillagerDiagnostics.debug(
            villager,
            "Rejected unstable MEETING_POINT candidate " + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + " and restored saved bell " + VillagerDiagnostics.describeBlock(meetingPointPos)
                + " candidateTicks=" + pendingMeetingPointTicks
        );
    }

    private void clearRejectedBrainMeetingPoint(class_1646 villager, class_2338 rejectedCandidate, String reason) {
        var brain = villager.method_18868();
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18440, rejectedCandidate);
        clearWalkTargetNear(villager, rejectedCandidate);
        logAuthorityDecision(
            villager,
            "meeting-rejected-brain",
            "Anchor authority rejected vanilla MEETING_POINT " + VillagerDiagnostics.describeBlock(rejectedCandidate)
                + "; saved bell is protected or no valid bell won. reason=" + reason
        );
    }

    private class_2338 getAuthoritativeMeetingPoint(class_1646 villager) {
        if (isWithinForcedAnchorRange(villager, meetingPointPos) && isAuthoritativeSavedMeetingPointValid(villager)) {
            return meetingPointPos;
        }
        return null;
    }

    /**
     * Unlike the saved bed, a saved bell must also fit the village cluster but is never rejected
     * for poor health.
     */
    private boolean isAuthoritativeSavedMeetingPointValid(class_1646 villager) {
        return meetingPointPos != null
            && isWithinForcedAnchorRange(villager, meetingPointPos)
            && isStillMeetingPoint(villager, meetingPointPos)
            && !isTargetTemporarilyUnreachable(meetingPointPos)
            && meetingPointFitsVillage(villager, meetingPointPos);
    }

    /**
     * Stops and resets backoff once a bed is saved or brain HOME points at a real bed. Panic
     * pauses work but keeps any scan iterator for later. An ongoing scan gets one more slice.
     * Otherwise, once the backoff delay has passed, it snapshots reserved beds, tries a POI
     * lookup, and with the governor's permission starts an incremental scan.
     */
    private void ensureMissingBedFallback(class_1646 villager, int ticksSinceLoad, boolean activeOrRecentPanic) {
        Optional<class_2338> brainHome = getMemory(villager.method_18868(), class_4140.field_18438).map(class_4208::comp_2208);
        if (bedPos != null || brainHome.filter(pos -> isStillBed(villager, pos)).isPresent()) {
            resetMissingBedBackoff();
            return;
        }

        // Panic takes precedence over fallback bed discovery.
        if (activeOrRecentPanic) {
            return;
        }

        if (missingBedScanIterator != null) {
            processMissingBedScanSlice(villager);
            return;
        }

        // After one failed scan, a new search may begin 320 ticks after the age stored in
        // lastMissingBedSearchAge.
        if (lastMissingBedSearchAge != Integer.MIN_VALUE
            && villager.field_6012 - lastMissingBedSearchAge >= 0
            && villager.field_6012 - lastMissingBedSearchAge < getMissingBedSearchDelayTicks()) {
            return;
        }

        // Cheap POI lookup first, then a physical empty-bed scan.
        missingBedReservedPositions = collectReservedBeds(villager);
        Optional<class_2338> poiBed = findNearestUnclaimedBedPoi(villager);
        if (poiBed.isPresent()) {
            acceptMissingBedFallback(villager, poiBed.get(), "POI");
            return;
        }

        // If the governor refuses, no search age is recorded, so the next capture repeats the POI
        // lookup.
        if (!VillagerExpensiveWorkGovernor.tryStartWideMissingBedScan(villager, ticksSinceLoad, activeOrRecentPanic)) {
            return;
        }

        // Start one incremental broad scan outward from the villager; each slice
        // inspects at most the governor's block budget.
        lastMissingBedSearchAge = villager.field_6012;
        missingBedScanOrigin = villager.method_24515().method_10062();
        missingBedScanIterator = class_2338
            .method_25996(missingBedScanOrigin, MISSING_BED_SEARCH_RADIUS, MISSING_BED_VERTICAL_RADIUS, MISSING_BED_SEARCH_RADIUS)
            .iterator();
        processMissingBedScanSlice(villager);
    }

    /**
     * Zero failures give 160 ticks, one gives 320, and two or more give 600.
     */
    private int getMissingBedSearchDelayTicks() {
        if (missingBedSearchFailures >= 2) {
            return MISSING_BED_BACKOFF_MAX_TICKS;
        }
        if (missingBedSearchFailures == 1) {
            return MISSING_BED_BACKOFF_SECOND_TICKS;
        }
        return MISSING_BED_SEARCH_INTERVAL_TICKS;
    }

    private void resetMissingBedBackoff() {
        missingBedSearchFailures = 0;
        lastMissingBedSearchAge = Integer.MIN_VALUE;
        clearMissingBedScan();
    }

    public boolean hasMissingBedScanInProgress() {
        return missingBedScanIterator != null;
    }

    /**
     * Returns nothing outside a server world. The lookup takes POI types matching
     * class_7477.field_39291 within the scan radius. Results must be within the vertical radius,
     * still a bed, unoccupied, absent from the reserved snapshot and not suppressed. The result is
     * normalized before being returned.
     */
    private Optional<class_2338> findNearestUnclaimedBedPoi(class_1646 villager) {
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) {
            return Optional.empty();
        }
        class_2338 origin = villager.method_24515();
        return serverWorld.method_19494()
            .method_34712(
                type -> type.method_40225(class_7477.field_39291),
                pos -> Math.abs(pos.method_10264() - origin.method_10264()) <= MISSING_BED_VERTICAL_RADIUS
                    && isStillBed(villager, pos)
                    && !isBedOccupied(villager, pos)
                    && !isBedReservedInSnapshot(villager, pos)
                    && !isTargetTemporarilyUnreachable(pos),
                origin,
                MISSING_BED_SEARCH_RADIUS,
                class_4153.class_4155.field_18489
            )
            .map(pos -> normalizeBedPos(villager, pos));
    }

    /**
     * Inspects at most the governor's budget of positions, and a budget of zero inspects none.
     * Positions failing the world's method_22340 check are skipped. Cheap block checks run before
     * the entity query in isBedReservedByOtherVillager. The first free bed is accepted. An
     * exhausted iterator records a failure, capped at 2, and starts the backoff.
     */
    private void processMissingBedScanSlice(class_1646 villager) {
        if (missingBedScanIterator == null) {
            return;
        }

        int budget = VillagerExpensiveWorkGovernor.claimWideScanBlockBudget(villager);
        while (budget-- > 0 && missingBedScanIterator.hasNext()) {
            class_2338 candidate = missingBedScanIterator.next().method_10062();
            if (!villager.method_37908().method_22340(candidate)) {
                continue;
            }
            class_2338 normalized = normalizeBedPos(villager, candidate);
            // Consider each double bed once, at its normalized head block.
            if (normalized == null || !Objects.equals(candidate, normalized)) {
                continue;
            }
            if (!isStillBed(villager, normalized)
                || isBedOccupied(villager, normalized)
                || isBedReservedInSnapshot(villager, normalized)
                || isTargetTemporarilyUnreachable(normalized)) {
                continue;
            }
            if (isBedReservedByOtherVillager(villager, normalized)) {
                missingBedReservedPositions.add(normalized);
                continue;
            }
            acceptMissingBedFallback(villager, normalized, "incremental physical scan");
            return;
        }

        if (!missingBedScanIterator.hasNext()) {
            clearMissingBedScan();
            lastMissingBedSearchAge = villager.field_6012;
            missingBedSearchFailures = Math.min(2, missingBedSearchFailures + 1);
            logAuthorityDecision(
                villager,
                "home-shelter-fallback",
                "No saved HOME and no empty bed found; shelter/meeting fallback will be used until a valid bed appears"
            );
        }
    }

    /**
     * setBedPos already resets the backoff when the bed actually changes. The explicit reset below
     * also covers a bed that was already saved.
     */
    private void acceptMissingBedFallback(class_1646 villager, class_2338 bed, String source) {
        setBedPos(bed, villager);
        villager.method_18868().method_18878(class_4140.field_18438, class_4208.method_19443(villager.method_37908().method_27983(), bed));
        resetMissingBedBackoff();
        logAuthorityDecision(
            villager,
            "home-empty-bed-fallback",
            "No saved HOME existed; accepted nearest empty bed " + VillagerDiagnostics.describeBlock(bed)
                + " source=" + source
        );
    }

    private void clearMissingBedScan() {
        missingBedScanIterator = null;
        missingBedScanOrigin = null;
        missingBedReservedPositions = Set.of();
    }

    /**
     * Searches a box extending 176 blocks horizontally (96 + 80) and 128 blocks vertically around
     * the villager. Every other living villager contributes its HOME memory when that memory is in
     * the same world, and also its saved task-data bed. All positions are normalized in this
     * villager's world.
     */
    private Set<class_2338> collectReservedBeds(class_1646 villager) {
        double range = BED_OWNER_SEARCH_RADIUS + MISSING_BED_SEARCH_RADIUS;
        double verticalRange = 128.0;
        class_238 area = new class_238(
            villager.method_23317() - range,
            villager.method_23318() - verticalRange,
            villager.method_23321() - range,
            villager.method_23317() + range,
            villager.method_23318() + verticalRange,
            villager.method_23321() + range
        );
        Set<class_2338> reserved = new HashSet<>();
        for (class_1646 other : villager.method_37908().method_8390(
            class_1646.class,
            area,
            nearby -> nearby != villager && nearby.method_5805()
        )) {
            Optional<class_4208> homeMemory = getMemory(other.method_18868(), class_4140.field_18438);
            if (homeMemory.isPresent() && Objects.equals(homeMemory.get().comp_2207(), villager.method_37908().method_27983())) {
                class_2338 normalized = normalizeBedPos(villager, homeMemory.get().comp_2208());
                if (normalized != null) {
                    reserved.add(normalized);
                }
            }
            // Also reserve beds saved in other villagers' task data.
            if (other instanceof VillagerAITaskDataProvider provider && provider.getVillagerAI$taskData() != null) {
                class_2338 saved = normalizeBedPos(villager, provider.getVillagerAI$taskData().getBedPos());
                if (saved != null) {
                    reserved.add(saved);
                }
            }
        }
        return reserved;
    }

    private boolean isBedReservedInSnapshot(class_1646 villager, class_2338 bed) {
        class_2338 normalized = normalizeBedPos(villager, bed);
        return normalized != null && missingBedReservedPositions.contains(normalized);
    }

    /**
     * Queries a box extending 96 blocks horizontally and 64 vertically around the bed, widened by
     * 1 on the positive sides to cover the block itself. It looks for another living villager
     * whose HOME memory or saved bed is the same physical bed.
     */
    private boolean isBedReservedByOtherVillager(class_1646 villager, class_2338 bed) {
        class_2338 normalizedBed = normalizeBedPos(villager, bed);
        if (normalizedBed == null) {
            return false;
        }
        // Look for another living villager within the bed-owner range whose HOME
        // memory or saved task data points at this physical bed.
        double range = BED_OWNER_SEARCH_RADIUS;
        class_238 area = new class_238(
            normalizedBed.method_10263() - range,
            normalizedBed.method_10264() - MISSING_BED_VERTICAL_RADIUS,
            normalizedBed.method_10260() - range,
            normalizedBed.method_10263() + 1.0 + range,
            normalizedBed.method_10264() + 1.0 + MISSING_BED_VERTICAL_RADIUS,
            normalizedBed.method_10260() + 1.0 + range
        );
        return !villager.method_37908().method_8390(
            class_1646.class,
            area,
            other -> other != villager
                && other.method_5805()
                && (
                    getMemory(other.method_18868(), class_4140.field_18438)
                        .filter(home -> Objects.equals(home.comp_2207(), villager.method_37908().method_27983()))
                        .filter(home -> samePhysicalBed(villager, home.comp_2208(), normalizedBed))
                        .isPresent()
                        || (other instanceof VillagerAITaskDataProvider provider
                            && provider.getVillagerAI$taskData() != null
                            && samePhysicalBed(villager, provider.getVillagerAI$taskData().getBedPos(), normalizedBed))
                )
        ).isEmpty();
    }
    
    public long getLastTaskTime() { return lastTaskTime; }
    
    /**
     * Count down temporary target suppression cooldown.
     */
    public void tickTemporaryUnreachableTarget(int ticks, class_1646 villager) {
        if (temporarilyUnreachableCooldownTicks <= 0) {
            return;
        }
        temporarilyUnreachableCooldownTicks = Math.max(0, temporarilyUnreachableCooldownTicks - ticks);
        if (temporarilyUnreachableCooldownTicks == 0) {
            VillagerDiagnostics.info(villager, "Temporary unreachable target cooldown expired: " + temporarilyUnreachableTargetPos);
            invalidateWorkplaceAuthorityCache();
            temporarilyUnreachableTargetPos = null;
        }
    }

    /**
     * Suppress a core anchor target for a cooldown after repeated access
     * failures. The saved anchor is kept; matching brain memories are forgotten.
     */
    public boolean markTargetTemporarilyUnreachable(class_1646 villager, class_2338 target, int cooldownTicks) {
        if (target == null || !isCoreAnchorTarget(target)) {
            return false;
        }
        temporarilyUnreachableTargetPos = target;
        temporarilyUnreachableCooldownTicks = Math.max(temporarilyUnreachableCooldownTicks, cooldownTicks);
        invalidateWorkplaceAuthorityCache();
        clearAssistedWaypoint(villager);
        var brain = villager.method_18868();
        brain.method_18875(class_4140.field_18445);
        brain.method_18875(class_4140.field_19293);
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18438, target);
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18439, target);
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_25160, target);
        forgetGlobalMemoryIfTargetMatches(brain, class_4140.field_18440, target);
        VillagerDiagnostics.warn(
            villager,
            "Temporarily suppressing unreachable anchor target " + target
                + " for " + (temporarilyUnreachableCooldownTicks / 20.0)
                + "s so vanilla can choose a safer local behavior"
        );
        return true;
    }

    public boolean isTargetTemporarilyUnreachable(class_2338 target) {
        return target != null
            && temporarilyUnreachableTargetPos != null
            && temporarilyUnreachableCooldownTicks > 0
            && target.method_19771(temporarilyUnreachableTargetPos, 2.0);
    }

    /**
     * Exact equality, unlike the 2-block matching used by getAnchorTypeForTarget.
     */
    public boolean isCoreAnchorTarget(class_2338 target) {
        return target != null && (Objects.equals(target, bedPos) || Objects.equals(target, workplacePos) || Objects.equals(target, meetingPointPos));
    }

    /**
     * Checks saved anchors and the assisted pair first, then the external movement API's active
     * target, then the brain anchor memories. Meeting points match within 3 blocks and everything
     * else within 2.
     */
    public boolean isRecognizedMovementTarget(class_1646 villager, class_2338 target) {
        if (target == null) {
            return false;
        }
        if (matchesAnchor(target, bedPos)
            || matchesAnchor(target, workplacePos)
            || (meetingPointPos != null && target.method_19771(meetingPointPos, 3.0))
            || Objects.equals(target, assistedWaypointPos)
            || Objects.equals(target, assistedFinalTargetPos)) {
            return true;
        }
        if (VillagerAIMovementApi.getActiveTargetForRecovery(villager)
            .filter(active -> active.method_19771(target, 2.0))
            .isPresent()) {
            return true;
        }
        var brain = villager.method_18868();
        return memoryTargetMatches(villager, brain, class_4140.field_18438, target, 2.0)
            || memoryTargetMatches(villager, brain, class_4140.field_18439, target, 2.0)
            || memoryTargetMatches(villager, brain, class_4140.field_25160, target, 2.0)
            || memoryTargetMatches(villager, brain, class_4140.field_18440, target, 3.0);
    }

    /**
     * Matches only memories in the villager's current world.
     */
    private boolean memoryTargetMatches(
        class_1646 villager,
        class_4095<class_1646> brain,
        class_4140<class_4208> type,
        class_2338 target,
        double radius
    ) {
        return getMemory(brain, type)
            .filter(memory -> memory.comp_2207().equals(villager.method_37908().method_27983()))
            .map(class_4208::comp_2208)
            .filter(pos -> pos.method_19771(target, radius))
            .isPresent();
    }

    public boolean hasTemporarilyUnreachableCoreAnchor() {
        return isTargetTemporarilyUnreachable(bedPos)
            || isTargetTemporarilyUnreachable(workplacePos)
            || isTargetTemporarilyUnreachable(meetingPointPos);
    }

    /**
     * Syncs first so the tracker follows anchors changed through paths that bypass the setters,
     * such as releaseFailedSleepBed. Danger checks run only on ages divisible by 100, so a caller
     * that skips ticks may miss them.
     */
    public void tickRouteIntelligence(class_1646 villager, int ticks) {
        syncAnchorHealth();
        anchorHealthTracker.tick(ticks);
        topologyMemory.tick(ticks);
        observeAnchorSuccess(villager, AnchorType.HOME, bedPos, 2.5);
        observeAnchorSuccess(villager, AnchorType.JOB_SITE, workplacePos, 2.75);
        observeAnchorSuccess(villager, AnchorType.MEETING_POINT, meetingPointPos, 4.0);
        if (villager.field_6012 % 100 == 0) {
            observeAnchorDanger(villager, AnchorType.HOME, bedPos);
            observeAnchorDanger(villager, AnchorType.JOB_SITE, workplacePos);
            observeAnchorDanger(villager, AnchorType.MEETING_POINT, meetingPointPos);
        }
    }

    /**
     * Returns whether the anchor is now unhealthy. The same target and reason within 20 ticks is
     * not re-recorded and just reports the current state. Otherwise the failed approach goes to
     * topology memory and the weighted failure to the health tracker.
     */
    public boolean recordAnchorRouteFailure(class_1646 villager, class_2338 target, String reason, int weight) {
        AnchorType type = getAnchorTypeForTarget(target);
        if (type == AnchorType.UNKNOWN) {
            return false;
        }
        if (isRepeatedAnchorFailure(villager, target, reason)) {
            return anchorHealthTracker.isUnhealthy(type, getAnchorPos(type));
        }
        topologyMemory.recordFailedApproach(villager, target, villager.method_24515());
        rememberAnchorFailure(villager, target, reason);
        return anchorHealthTracker.recordFailure(villager, type, getAnchorPos(type), reason, weight);
    }

    /**
     * Records a weight-1 failure with the same duplicate filter but no topology entry.
     */
    public void recordAnchorAccessFailure(class_1646 villager, class_2338 target, String reason) {
        AnchorType type = getAnchorTypeForTarget(target);
        if (type == AnchorType.UNKNOWN) {
            return;
        }
        if (isRepeatedAnchorFailure(villager, target, reason)) {
            return;
        }
        rememberAnchorFailure(villager, target, reason);
        anchorHealthTracker.recordFailure(villager, type, getAnchorPos(type), reason, 1);
    }

    public void recordAnchorAccessSelected(class_1646 villager, class_2338 target, class_2338 accessPos, String reason) {
        AnchorType type = getAnchorTypeForTarget(target);
        if (type == AnchorType.UNKNOWN || accessPos == null) {
            return;
        }
        VillagerDiagnostics.info(
            villager,
            "Anchor access selected: type=" + type
                + " target=" + target
                + " access=" + accessPos
                + " score=" + anchorHealthTracker.getScore(type, getAnchorPos(type))
                + " reason=" + reason
        );
    }

    public boolean isAnchorUnhealthy(class_2338 target) {
        AnchorType type = getAnchorTypeForTarget(target);
        return type != AnchorType.UNKNOWN && anchorHealthTracker.isUnhealthy(type, getAnchorPos(type));
    }

    /**
     * Checked in HOME, JOB_SITE, MEETING_POINT order, so a target within 2 blocks of both the bed
     * and the workplace counts as HOME.
     */
    public AnchorType getAnchorTypeForTarget(class_2338 target) {
        if (matchesAnchor(target, bedPos)) {
            return AnchorType.HOME;
        }
        if (matchesAnchor(target, workplacePos)) {
            return AnchorType.JOB_SITE;
        }
        if (matchesAnchor(target, meetingPointPos)) {
            return AnchorType.MEETING_POINT;
        }
        return AnchorType.UNKNOWN;
    }

    /**
     * Resolves the anchor from the target's type and returns false for UNKNOWN or a missing
     * anchor. HOME also accepts a sleeping villager. JOB_SITE needs one of the eight neighbouring
     * columns. MEETING_POINT needs a standable spot within 4 blocks horizontally and 2 vertically.
     */
    public boolean isAtUsableAnchorAccess(class_1646 villager, class_2338 target) {
        AnchorType type = getAnchorTypeForTarget(target);
        class_2338 anchor = getAnchorPos(type);
        if (anchor == null) {
            return false;
        }
        class_2338 current = villager.method_24515();
        return switch (type) {
            case HOME -> villager.method_6113() || isUsableHomeAccess(villager, current, anchor);
            case JOB_SITE -> isUsableWorkstationAccess(villager, current, anchor);
            case MEETING_POINT -> Math.abs(current.method_10264() - anchor.method_10264()) <= 2
                && horizontalDistance(current, anchor) <= 4.0
                && isStandablePosition(villager, current);
            case UNKNOWN -> false;
        };
    }

    /**
     * Allows offsets with dx² + dz² ≤ 4 other than the bed itself, for example (2,0) or (1,1) but
     * not (2,1). The vertical gap may be at most 1 and the spot must be standable.
     */
    private boolean isUsableHomeAccess(class_1646 villager, class_2338 current, class_2338 bed) {
        int dx = current.method_10263() - bed.method_10263();
        int dz = current.method_10260() - bed.method_10260();
        return Math.abs(current.method_10264() - bed.method_10264()) <= 1
            && dx * dx + dz * dz <= 4
            && (dx != 0 || dz != 0)
            && isStandablePosition(villager, current);
    }

    public AnchorHealthTracker getAnchorHealthTracker() {
        return anchorHealthTracker;
    }

    public VillageTopologyMemory getTopologyMemory() {
        return topologyMemory;
    }

    public String getRouteIntelligenceDebugSummary() {
        return anchorHealthTracker.debugSummary() + " " + topologyMemory.debugSummary();
    }

    /**
     * Only REBOUND_TO_NEW_VILLAGE is reset to STABLE when the cooldown expires.
     */
    public void tickRelocationTimers(int ticks) {
        if (relocationCooldownTicks > 0) {
            relocationCooldownTicks = Math.max(0, relocationCooldownTicks - ticks);
            if (relocationCooldownTicks == 0 && relocationState == RelocationState.REBOUND_TO_NEW_VILLAGE) {
                relocationState = RelocationState.STABLE;
            }
        }
    }

    public void markPanicIgnored(class_1646 villager) {
        if (relocationState != RelocationState.PANIC_IGNORED) {
            relocationState = RelocationState.PANIC_IGNORED;
            VillagerDiagnostics.info(villager, "Relocation ignored while current danger/weather safety is active");
        }
    }

    public boolean hasRelocationCandidate() {
        return relocationState == RelocationState.RELOCATION_CANDIDATE
            && (candidateBedPos != null || candidateWorkplacePos != null || candidateMeetingPointPos != null);
    }

    /**
     * The log fires only when the accumulated total lands exactly on a multiple of 400. Increments
     * of 20 reach it, but increments of 30 hit 1200 before 400.
     */
    public void holdRelocationCandidate(class_1646 villager, int ticks, String reason) {
        if (!hasRelocationCandidate()) {
            return;
        }
        relocationStabilityTicks += ticks;
        if (relocationStabilityTicks % 400 == 0) {
            VillagerDiagnostics.debug(villager, "Holding relocation candidate until next fallback scan: " + reason);
        }
    }

    /**
     * The same triple accumulates ticks. Any change restarts the count at this call's ticks.
     * Passing the same triple with 100 ticks four times gives 400.
     */
    public void observeRelocationCandidate(class_1646 villager, class_2338 bed, class_2338 workplace, class_2338 meetingPoint, int ticks) {
        if (Objects.equals(candidateBedPos, bed)
            && Objects.equals(candidateWorkplacePos, workplace)
            && Objects.equals(candidateMeetingPointPos, meetingPoint)) {
            relocationStabilityTicks += ticks;
        } else {
            candidateBedPos = bed;
            candidateWorkplacePos = workplace;
            candidateMeetingPointPos = meetingPoint;
            relocationStabilityTicks = ticks;
            VillagerDiagnostics.info(
                villager,
                "Village relocation candidate found: bed=" + VillagerDiagnostics.describeBlock(bed)
                    + " workplace=" + VillagerDiagnostics.describeBlock(workplace)
                    + " meeting=" + VillagerDiagnostics.describeBlock(meetingPoint)
            );
        }
        relocationState = RelocationState.RELOCATION_CANDIDATE;
        lastTaskTime = villager.method_37908().method_8510();
    }

    public boolean isRelocationCandidateStable(int requiredTicks) {
        return relocationState == RelocationState.RELOCATION_CANDIDATE
            && relocationStabilityTicks >= requiredTicks;
    }

    public boolean isRelocationCooldownActive() {
        return relocationCooldownTicks > 0;
    }

    /**
     * Anchors themselves are untouched here. The cooldown set now is counted down by
     * tickRelocationTimers.
     */
    public void markRelocationAccepted(class_1646 villager, int cooldownTicks) {
        relocationState = RelocationState.REBOUND_TO_NEW_VILLAGE;
        relocationCooldownTicks = cooldownTicks;
        relocationStabilityTicks = 0;
        candidateBedPos = null;
        candidateWorkplacePos = null;
        candidateMeetingPointPos = null;
        lastTaskTime = villager.method_37908().method_8510();
        VillagerDiagnostics.info(
            villager,
            "New village accepted. Abandoned anchors: bed=" + VillagerDiagnostics.describeBlock(abandonedBedPos)
                + " workplace=" + VillagerDiagnostics.describeBlock(abandonedWorkplacePos)
                + " meeting=" + VillagerDiagnostics.describeBlock(abandonedMeetingPointPos)
        );
    }

    /**
     * REBOUND_TO_NEW_VILLAGE survives this call so that an active rebind cooldown is not cut
     * short.
     */
    public void clearRelocationCandidate(class_1646 villager, String reason) {
        if (relocationState == RelocationState.RELOCATION_CANDIDATE) {
            VillagerDiagnostics.debug(villager, "Clearing relocation candidate: " + reason);
        }
        candidateBedPos = null;
        candidateWorkplacePos = null;
        candidateMeetingPointPos = null;
        relocationStabilityTicks = 0;
        if (relocationState != RelocationState.REBOUND_TO_NEW_VILLAGE) {
            relocationState = RelocationState.STABLE;
        }
    }

    public RelocationState getRelocationState() {
        return relocationState;
    }

    /**
     * PANIC_IGNORED counts as relocating even with no candidate stored.
     */
    public boolean isRelocating() {
        return relocationState == RelocationState.RELOCATION_CANDIDATE
            || relocationState == RelocationState.PANIC_IGNORED;
    }

    public String getRelocationDebugSummary() {
        return relocationState
            + "(stableTicks=" + relocationStabilityTicks
            + ", cooldown=" + relocationCooldownTicks
            + ", candidateBed=" + VillagerDiagnostics.describeBlock(candidateBedPos)
            + ", candidateWork=" + VillagerDiagnostics.describeBlock(candidateWorkplacePos)
            + ", candidateMeeting=" + VillagerDiagnostics.describeBlock(candidateMeetingPointPos)
            + ", pendingBed=" + VillagerDiagnostics.describeBlock(pendingBedPos)
            + ", pendingBedTicks=" + pendingBedTicks
            + ", pendingWork=" + VillagerDiagnostics.describeBlock(pendingWorkplacePos)
            + ", pendingWorkTicks=" + pendingWorkplaceTicks
            + ", pendingMeeting=" + VillagerDiagnostics.describeBlock(pendingMeetingPointPos)
            + ", pendingMeetingTicks=" + pendingMeetingPointTicks
            + ", missingBedFailures=" + missingBedSearchFailures
            + ", suppressed=" + VillagerDiagnostics.describeBlock(temporarilyUnreachableTargetPos)
            + ", suppressedCooldown=" + temporarilyUnreachableCooldownTicks
            + ")";
    }
    
    /**
     * Clear all saved task data.
     */
    public void clearAll() {
        Logger.info("Clearing all task data");
        bedPos = null;
        workplacePos = null;
        meetingPointPos = null;
        abandonedBedPos = null;
        abandonedWorkplacePos = null;
        abandonedMeetingPointPos = null;
        candidateBedPos = null;
        candidateWorkplacePos = null;
        candidateMeetingPointPos = null;
        pendingBedPos = null;
        pendingWorkplacePos = null;
        pendingMeetingPointPos = null;
        assistedWaypointPos = null;
        assistedFinalTargetPos = null;
        temporarilyUnreachableTargetPos = null;
        relocationState = RelocationState.STABLE;
        relocationStabilityTicks = 0;
        relocationCooldownTicks = 0;
        pendingBedTicks = 0;
        pendingWorkplaceTicks = 0;
        pendingMeetingPointTicks = 0;
        missingBedSearchFailures = 0;
        lastMissingBedSearchAge = Integer.MIN_VALUE;
        lastAnchorFailureAge = Integer.MIN_VALUE;
        lastAnchorFailureTarget = null;
        lastAnchorFailureReason = "";
        temporarilyUnreachableCooldownTicks = 0;
        anchorHealthTracker.clear();
        topologyMemory.clear();
        invalidateWorkplaceAuthorityCache();
    }
    
    private void syncAnchorHealth() {
        anchorHealthTracker.syncAnchor(AnchorType.HOME, bedPos);
        anchorHealthTracker.syncAnchor(AnchorType.JOB_SITE, workplacePos);
        anchorHealthTracker.syncAnchor(AnchorType.MEETING_POINT, meetingPointPos);
    }

    /**
     * Success needs the villager within the type's radius of an unsuppressed anchor and a
     * meaningful completion. The current position is then recorded as a working access point.
     */
    private void observeAnchorSuccess(class_1646 villager, AnchorType type, class_2338 anchor, double radius) {
        if (anchor == null || isTargetTemporarilyUnreachable(anchor) || !villager.method_24515().method_19771(anchor, radius)) {
            return;
        }
        if (!isMeaningfulAnchorCompletion(villager, type, anchor)) {
            return;
        }
        class_2338 accessPos = villager.method_24515();
        anchorHealthTracker.recordSuccess(villager, type, anchor, accessPos);
        topologyMemory.recordSuccessfulAccess(villager, anchor, accessPos);
    }

    /**
     * HOME needs the villager sleeping in that physical bed. JOB_SITE needs work time, a matching
     * JOB_SITE memory, a compatible block and a neighbouring standable spot. MEETING_POINT needs
     * sunset, a matching memory, a vertical gap of at most 2 and a standable spot.
     */
    private boolean isMeaningfulAnchorCompletion(class_1646 villager, AnchorType type, class_2338 anchor) {
        var brain = villager.method_18868();
        class_2338 current = villager.method_24515();
        return switch (type) {
            case HOME -> villager.method_6113() && samePhysicalBed(villager, current, anchor);
            case JOB_SITE -> isWorkTime(villager)
                && memoryMatches(brain, class_4140.field_18439, anchor)
                && isCompatibleWorkstation(villager, anchor)
                && isUsableWorkstationAccess(villager, current, anchor);
            case MEETING_POINT -> isCloseToSunset(villager)
                && memoryMatches(brain, class_4140.field_18440, anchor)
                && Math.abs(current.method_10264() - anchor.method_10264()) <= 2
                && isStandablePosition(villager, current);
            case UNKNOWN -> false;
        };
    }

    private boolean isWorkTime(class_1646 villager) {
        long timeOfDay = villager.method_37908().method_8532() % 24_000L;
        return timeOfDay >= WORK_START_TIME && timeOfDay <= WORK_END_TIME;
    }

    /**
     * Accepts only the eight columns around the workstation: dx and dz at most 1, not both zero,
     * and y within 1.
     */
    private boolean isUsableWorkstationAccess(class_1646 villager, class_2338 current, class_2338 workplace) {
        int dx = Math.abs(current.method_10263() - workplace.method_10263());
        int dz = Math.abs(current.method_10260() - workplace.method_10260());
        return Math.abs(current.method_10264() - workplace.method_10264()) <= 1
            && dx <= 1
            && dz <= 1
            && dx + dz > 0
            && isStandablePosition(villager, current);
    }

    /**
     * Needs empty collision shapes and no fluid at feet and head height, plus a floor block with a
     * non-empty shape and no fluid.
     */
    private boolean isStandablePosition(class_1646 villager, class_2338 feetPos) {
        class_2680 feet = villager.method_37908().method_8320(feetPos);
        class_2680 head = villager.method_37908().method_8320(feetPos.method_10084());
        class_2338 floorPos = feetPos.method_10074();
        class_2680 floor = villager.method_37908().method_8320(floorPos);
        return feet.method_26220(villager.method_37908(), feetPos).method_1110()
            && head.method_26220(villager.method_37908(), feetPos.method_10084()).method_1110()
            && feet.method_26227().method_15769()
            && head.method_26227().method_15769()
            && !floor.method_26220(villager.method_37908(), floorPos).method_1110()
            && floor.method_26227().method_15769();
    }

    /**
     * Runs from tickRouteIntelligence every 100 ticks of age. Any matching entity within 10 blocks
     * records transient danger for the anchor.
     */
    private void observeAnchorDanger(class_1646 villager, AnchorType type, class_2338 anchor) {
        if (anchor == null || !hasHostileNear(villager, anchor, 10.0D)) {
            return;
        }
        anchorHealthTracker.recordTransientDanger(villager, type, anchor, "hostile near anchor");
    }

    /**
     * The box is widened by 1 on the positive sides to include the block itself. Entities for
     * which method_7325 holds are excluded.
     */
    private boolean hasHostileNear(class_1646 villager, class_2338 pos, double radius) {
        class_238 area = new class_238(
            pos.method_10263() - radius,
            pos.method_10264() - radius,
            pos.method_10260() - radius,
            pos.method_10263() + 1.0D + radius,
            pos.method_10264() + 1.0D + radius,
            pos.method_10260() + 1.0D + radius
        );
        return !villager.method_37908().method_8390(class_1588.class, area, hostile -> hostile.method_5805() && !hostile.method_7325()).isEmpty();
    }

    private class_2338 getAnchorPos(AnchorType type) {
        return switch (type) {
            case HOME -> bedPos;
            case JOB_SITE -> workplacePos;
            case MEETING_POINT -> meetingPointPos;
            case UNKNOWN -> null;
        };
    }

    private boolean matchesAnchor(class_2338 target, class_2338 anchor) {
        return target != null && anchor != null && target.method_19771(anchor, 2.0);
    }

    /**
     * lastAnchorFailureTarget is null whenever the age is still Integer.MIN_VALUE. That
     * short-circuits the check before the overflowing subtraction could produce a small value.
     */
    private boolean isRepeatedAnchorFailure(class_1646 villager, class_2338 target, String reason) {
        return target != null
            && lastAnchorFailureTarget != null
            && target.method_19771(lastAnchorFailureTarget, 2.0)
            && Objects.equals(reason, lastAnchorFailureReason)
            && villager.field_6012 - lastAnchorFailureAge < 20;
    }

    private void rememberAnchorFailure(class_1646 villager, class_2338 target, String reason) {
        lastAnchorFailureTarget = target;
        lastAnchorFailureReason = reason;
        lastAnchorFailureAge = villager.field_6012;
    }

    /**
     * Ignores y. Positions 3 apart in x and 4 apart in z are 5.0 apart.
     */
    private double horizontalDistance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isWithinForcedAnchorRange(class_1646 villager, class_2338 anchor) {
        return anchor != null
            && horizontalDistance(villager.method_24515(), anchor) <= FORCED_ANCHOR_HORIZONTAL_LIMIT
            && Math.abs(villager.method_24515().method_10264() - anchor.method_10264()) <= FORCED_ANCHOR_VERTICAL_LIMIT;
    }

    private void suspendDistantMemory(
        class_1646 villager,
        class_4095<class_1646> brain,
        class_4140<class_4208> type,
        class_2338 savedAnchor
    ) {
        if (savedAnchor == null || isWithinForcedAnchorRange(villager, savedAnchor)) {
            return;
        }
        forgetGlobalMemoryIfTargetMatches(brain, type, savedAnchor);
        clearWalkTargetNear(villager, savedAnchor);
        if (assistedFinalTargetPos != null && assistedFinalTargetPos.method_19771(savedAnchor, 2.0)) {
            clearAssistedWaypoint(villager);
        }
    }

    private boolean isStillBed(class_1646 villager, class_2338 pos) {
        return pos != null && villager.method_37908().method_8320(pos).method_26164(class_3481.field_16443);
    }

    /**
     * Returns the input unchanged when the block lacks the bed tag or the part and facing
     * properties, or when its part is already field_12560. Otherwise it steps one block along
     * facing and returns that block if it carries the bed tag, falling back to the input.
     */
    private class_2338 normalizeBedPos(class_1646 villager, class_2338 pos) {
        if (pos == null) {
            return null;
        }

        class_2680 state = villager.method_37908().method_8320(pos);
        if (!state.method_26164(class_3481.field_16443) || !state.method_28498(class_2244.field_9967) || !state.method_28498(class_2383.field_11177)) {
            return pos;
        }

        class_2742 part = state.method_11654(class_2244.field_9967);
        if (part == class_2742.field_12560) {
            return pos;
        }

        class_2350 facing = state.method_11654(class_2383.field_11177);
        class_2338 head = pos.method_10093(facing);
        return villager.method_37908().method_8320(head).method_26164(class_3481.field_16443) ? head : pos;
    }

    /**
     * Two null-free positions match when their normalized positions are equal. Either half of one
     * double bed therefore matches the other.
     */
    private boolean samePhysicalBed(class_1646 villager, class_2338 first, class_2338 second) {
        if (first == null || second == null) {
            return false;
        }
        class_2338 firstBed = normalizeBedPos(villager, first);
        class_2338 secondBed = normalizeBedPos(villager, second);
        return Objects.equals(firstBed, secondBed);
    }

    /**
     * Read the occupied flag of the bed's normalized block.
     */
    private boolean isBedOccupied(class_1646 villager, class_2338 bed) {
        class_2338 normalized = normalizeBedPos(villager, bed);
        if (normalized == null) {
            return false;
        }
        class_2680 state = villager.method_37908().method_8320(normalized);
        return state.method_26164(class_3481.field_16443)
            && state.method_28498(class_2244.field_9968)
            && Boolean.TRUE.equals(state.method_11654(class_2244.field_9968));
    }

    /**
     * Compares physical beds and ignores the world stored in the memory.
     */
    private boolean memoryMatchesHome(class_1646 villager, class_4095<class_1646> brain, class_2338 target) {
        return getMemory(brain, class_4140.field_18438)
            .filter(memory -> samePhysicalBed(villager, memory.comp_2208(), target))
            .isPresent();
    }

    private boolean isSleepBlockedByDangerMemory(class_4095<class_1646> brain) {
        return getMemory(brain, class_4140.field_18451).isPresent()
            || getMemory(brain, class_4140.field_22357).isPresent();
    }

    /**
     * The first call for a bed starts tracking and returns false. Repairs always count as
     * attempts, while quiet checks count at most once per 20 ticks. The bed is released once 80
     * ticks have passed since tracking began and at least 3 attempts were counted. Repairs at ages
     * 1000, 1020 and 1040 reach 3 attempts, and the bed is released on the first call at age 1080
     * or later.
     */
    private boolean trackFailedSleepEntry(class_1646 villager, class_2338 sleepBed, boolean repaired) {
        if (!Objects.equals(sleepRepairBedPos, sleepBed)) {
            sleepRepairBedPos = sleepBed;
            sleepRepairStartAge = villager.field_6012;
            lastSleepRepairAge = repaired ? villager.field_6012 : Integer.MIN_VALUE;
            sleepRepairAttempts = repaired ? 1 : 0;
            return false;
        }

        if (repaired) {
            sleepRepairAttempts++;
        } else if (lastSleepRepairAge == Integer.MIN_VALUE
            || villager.field_6012 - lastSleepRepairAge >= SLEEP_ENTRY_REPAIR_INTERVAL_TICKS) {
            lastSleepRepairAge = villager.field_6012;
            sleepRepairAttempts++;
        }

        if (sleepRepairStartAge != Integer.MIN_VALUE
            && villager.field_6012 - sleepRepairStartAge >= SLEEP_ENTRY_FAILURE_TICKS
            && sleepRepairAttempts >= SLEEP_ENTRY_MAX_REPAIRS) {
            releaseFailedSleepBed(villager, sleepBed, "villager reached HOME but never entered sleep");
            return true;
        }
        return false;
    }

    /**
     * Clears the saved bed only when it is the failed bed, and assigns directly, bypassing
     * setBedPos. Health sync therefore waits for the next syncAnchorHealth. The normalized bed is
     * suppressed for at least 600 ticks, and HOME, walk and navigation memories, assisted state,
     * pending bed and sleep throttles are all cleared.
     */
    private void releaseFailedSleepBed(class_1646 villager, class_2338 failedBed, String reason) {
        var brain = villager.method_18868();
        class_2338 normalized = normalizeBedPos(villager, failedBed);
        if (normalized != null && samePhysicalBed(villager, bedPos, normalized)) {
            abandonedBedPos = bedPos;
            bedPos = null;
            invalidateWorkplaceAuthorityCache();
        }
        if (normalized != null) {
            temporarilyUnreachableTargetPos = normalized;
            temporarilyUnreachableCooldownTicks = Math.max(temporarilyUnreachableCooldownTicks, FAILED_SLEEP_BED_COOLDOWN_TICKS);
        }
        brain.method_18875(class_4140.field_18438);
        brain.method_18875(class_4140.field_19007);
        brain.method_18875(class_4140.field_18445);
        brain.method_18875(class_4140.field_19293);
        clearAssistedWaypoint(villager);
        clearPendingBed(villager, reason);
        clearSleepRepairState();
        lastNightSleepPriorityAge = Integer.MIN_VALUE;
        logAuthorityDecision(
            villager,
            "home-sleep-entry-failed",
            "Released HOME " + VillagerDiagnostics.describeBlock(normalized) + " after failed sleep entry; reason=" + reason
        );
    }

    private void clearSleepRepairState() {
        sleepRepairBedPos = null;
        sleepRepairStartAge = Integer.MIN_VALUE;
        lastSleepRepairAge = Integer.MIN_VALUE;
        sleepRepairAttempts = 0;
    }

    private boolean isStillMeetingPoint(class_1646 villager, class_2338 pos) {
        return villager.method_37908().method_8320(pos).method_27852(class_2246.field_16332);
    }

    private boolean isStillWorkstation(class_1646 villager, class_2338 pos) {
        return isCompatibleWorkstation(villager, pos);
    }

    /**
     * Null positions are never compatible. Otherwise WorkstationUtil decides, from the villager's
     * method_7231().method_16924() value and the block state at pos.
     */
    private boolean isCompatibleWorkstation(class_1646 villager, class_2338 pos) {
        if (pos == null) {
            return false;
        }
        return WorkstationUtil.isCompatibleWorkstation(
            villager.method_7231().method_16924(),
            villager.method_37908().method_8320(pos)
        );
    }

    private void invalidateWorkplaceAuthorityCache() {
        cachedWorkplaceAuthorityAge = Integer.MIN_VALUE;
        cachedBrainWorkplace = null;
        cachedWorkplaceAuthority = null;
    }

    /**
     * The same key is logged at most once per 200 ticks of age, and a different key always logs
     * and becomes the new key. A at 1000 logs, A at 1100 is dropped, B at 1150 logs, and A at 1160
     * logs. A null villager always logs.
     */
    private void logAuthorityDecision(class_1646 villager, String key, String message) {
        if (villager != null
            && Objects.equals(lastAuthorityLogKey, key)
            && lastAuthorityLogAge != Integer.MIN_VALUE
            && villager.field_6012 - lastAuthorityLogAge < AUTHORITY_LOG_INTERVAL_TICKS) {
            return;
        }
        lastAuthorityLogKey = key;
        lastAuthorityLogAge = villager == null ? Integer.MIN_VALUE : villager.field_6012;
        logInfo(villager, message);
    }

    private void logAnchorChange(class_1646 villager, String message) {
        logDebug(villager, message);
    }

    private void logInfo(class_1646 villager, String message) {
        if (villager != null) {
            VillagerDiagnostics.info(villager, message);
        } else {
            Logger.info(message);
        }
    }

    private void logDebug(class_1646 villager, String message) {
        if (villager != null) {
            VillagerDiagnostics.debug(villager, message);
        } else {
            Logger.debug(message);
        }
    }

    private void writeBlockPos(class_2487 compound, String key, class_2338 pos) {
        if (pos != null) {
            compound.method_10539(key, new int[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
        }
    }

    /**
     * Missing keys and arrays shorter than three return null, so optional fields load as absent.
     */
    private class_2338 readBlockPos(class_2487 compound, String key) {
        if (!compound.method_10545(key)) {
            return null;
        }
        int[] pos = compound.method_10561(key);
        if (pos.length < 3) {
            return null;
        }
        return new class_2338(pos[0], pos[1], pos[2]);
    }

    /**
     * Forgets the memory only on an exact position match. The memory's world is not compared.
     */
    private void forgetGlobalMemoryIfTargetMatches(
        class_4095<class_1646> brain,
        class_4140<class_4208> type,
        class_2338 target
    ) {
        Optional<class_4208> memory = getMemory(brain, type);
        if (memory.isPresent() && Objects.equals(memory.get().comp_2208(), target)) {
            brain.method_18875(type);
        }
    }

    private boolean memoryMatches(
        class_4095<class_1646> brain,
        class_4140<class_4208> type,
        class_2338 target
    ) {
        return getMemory(brain, type)
            .filter(memory -> Objects.equals(memory.comp_2208(), target))
            .isPresent();
    }

    /**
     * Treats a null result from method_46873 as empty, so callers can always chain Optional calls.
     */
    private static <T> Optional<T> getMemory(
        class_4095<class_1646> brain,
        class_4140<T> type
    ) {
        Optional<T> memory = brain.method_46873(type);
        return memory == null ? Optional.empty() : memory;
    }

    private enum WorkplaceWinner {
        SAVED,
        BRAIN,
        NONE
    }

    private record WorkplaceAuthority(WorkplaceWinner winner, class_2338 target, String reason) {
    }

    /**
     * Rejected candidates score -100 and cannot command, so they never win
     * resolveWorkplaceAuthority.
     */
    private record WorkplaceCandidate(class_2338 pos, boolean canCommand, int score, String reason) {
        private static WorkplaceCandidate rejected(class_2338 pos, String reason) {
            return new WorkplaceCandidate(pos, false, -100, reason);
        }
    }
}
