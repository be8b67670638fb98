/*
 * Decides on a staggered schedule whether a villager is in danger and steers it to a safety spot
 * by writing a walk-target memory into its brain. tick builds a DangerInfo snapshot from scanned
 * hostiles, remembered threats, a raid check and a weather check, then keeps a still-valid locked
 * target or picks a home, golem rally or meeting position through chooseSafetyTarget. The instance
 * fields keep the active target, its lock expiry and a shelter-unsafe countdown between calls,
 * measured against the villager's age counter field_6012. Path checks go through an optional
 * performance governor that caches reachability and can refuse to start new checks. Once no real
 * danger has been seen for CALM_GRACE_TICKS, the target is dropped, along with the walk memory if
 * it still points there.
 */
package com.talvito.villagerai.safety;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3959;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

public class PanicSafetyManager {

	/**
	 * Evaluation period while a cheap danger signal exists. It is also the amount each countdown
	 * drops per evaluation, which treats evaluations as this many ticks apart.
	 */
	private static final int EVALUATION_INTERVAL_TICKS = 5;
	/**
	 * Evaluation period with no cheap danger signal; also the modulus for the per-villager tick
	 * offset.
	 */
	private static final int IDLE_EVALUATION_INTERVAL_TICKS = 10;
	private static final int TARGET_COOLDOWN_TICKS = 10;
	/**
	 * Ticks without real danger before the active target is dropped.
	 */
	private static final int CALM_GRACE_TICKS = 50;
	/**
	 * A new or confirmed target is kept this long without re-choosing, as long as it stays clear
	 * of hostiles and reachable.
	 */
	private static final int TARGET_LOCK_TICKS = 40;
	/**
	 * Minimum spacing between unforced rewrites of the walk-target memory.
	 */
	private static final int REAPPLY_INTERVAL_TICKS = 10;
	/**
	 * Used both as the inflation of the villager's bounding box for the hostile scan and as the
	 * distance limit in the cheap threat test.
	 */
	private static final int DANGER_RADIUS = 18;
	private static final int GOLEM_RADIUS = 28;
	private static final int SHELTER_SEARCH_RADIUS = 4;
	private static final int MAX_REACHABILITY_CHECKS = 18;
	private static final int MAX_GOLEMS_TO_CHECK = 3;
	private static final int MAX_GOLEM_RALLY_CHECKS = 36;
	/**
	 * A qualifying threat this close or closer makes the danger high.
	 */
	private static final double CLOSE_THREAT_DISTANCE = 6.0D;
	private static final int HIGH_THREAT_COUNT = 3;
	/**
	 * A scanned hostile within this distance of the bed, with an open sampled line to it, marks
	 * the home compromised.
	 */
	private static final double SHELTER_COMPROMISE_RADIUS = 5.0D;
	/**
	 * After a compromise, a threat within this distance of the bed keeps the shelter flagged
	 * unsafe.
	 */
	private static final double SHELTER_CONTESTED_RADIUS = 9.0D;
	/**
	 * At 5 ticks per clear evaluation, a full 120-tick hold takes 24 evaluations to run out.
	 */
	private static final int SHELTER_UNSAFE_MEMORY_TICKS = 120;
	private static final double MEETING_THREAT_RADIUS = 8.0D;
	private static final double GOLEM_RALLY_THREAT_RADIUS = 4.5D;
	private static final int GOLEM_RALLY_RADIUS = 4;
	private static final double VERY_CLOSE_THREAT_DISTANCE = 4.0D;
	private static final double PATH_ACCESS_THREAT_DISTANCE = 8.0D;
	private static final double GOLEM_RALLY_TRIGGER_DISTANCE = 10.0D;
	/**
	 * Per evaluation, at most this many scanned hostiles that fail the cheap test get a
	 * pathfinding check.
	 */
	private static final int MAX_THREAT_PATH_CHECKS = 2;

	/**
	 * Null means no safety target is active; most state checks key off this field.
	 */
	private class_2338 activeSafetyTarget;
	private SafetyTargetType activeSafetyType;
	private float activeSafetySpeed;
	private int activeSafetyCompletionRange;
	/**
	 * Villager age until which the current target is reused without re-choosing.
	 */
	private int activeSafetyLockedUntilAge;
	/**
	 * Integer.MIN_VALUE marks "never applied", so the first unforced reapply is not throttled.
	 */
	private int lastSafetyReapplyAge;
	private int retargetCooldownTicks;
	/**
	 * Only updated on evaluation ticks, so the no-argument isDangerActive can lag the age-based
	 * one.
	 */
	private int clearDangerTicks;
	/**
	 * Integer.MIN_VALUE means no real danger has been recorded yet.
	 */
	private int lastRealDangerAge;

	/**
	 * Home the unsafe countdown belongs to; a different home resets the countdown.
	 */
	private class_2338 lastHomePos;
	/**
	 * Countdown in ticks while the home counts as unsafe; above zero means unsafe.
	 */
	private int shelterUnsafeTicks;

	/**
	 * Both fields start at the MIN_VALUE sentinel that the reapply throttle and
	 * ticksSinceLastRealDanger check for.
	 */
	public PanicSafetyManager() {
		this.lastSafetyReapplyAge = Integer.MIN_VALUE;
		this.lastRealDangerAge = Integer.MIN_VALUE;
	}

	/**
	 * Without a governor, reachability is never cached or budgeted, so every check runs a real
	 * pathfind.
	 */
	public boolean tick(class_1646 villager, TaskData taskData) {
		return this.tick(villager, taskData, null);
	}

	/**
	 * Returns true while panic handling is steering the villager or still judges it in danger,
	 * including when no target was found. Returns false when the villager is left to its normal
	 * behaviour.
	 */
	public boolean tick(class_1646 villager, TaskData taskData, VillagerPerformanceGovernor performanceGovernor) {
		class_1937 world = villager.method_37908();

		if (world.method_8608() || villager.method_6113()) {
			return false;
		}

		// On off-schedule ticks nothing is scanned; an existing target is only refreshed while the
		// last real danger is within the grace period.
		if (!this.shouldEvaluate(villager)) {
			if (this.isDangerActive(villager)) {
				this.reapplyActiveSafetyTarget(villager, false);
				return true;
			}

			return false;
		}

		this.retargetCooldownTicks = Math.max(0, this.retargetCooldownTicks - EVALUATION_INTERVAL_TICKS);

		DangerInfo danger = this.getDangerInfo(villager, taskData, performanceGovernor);
		if (!danger.active()) {
			// Example: last danger at age 1000 and now 1040 gives 40, so the target is kept and
			// reapplied. At age 1050 it reaches 50 and the target is cleared.
			this.clearDangerTicks = this.ticksSinceLastRealDanger(villager);
			this.shelterUnsafeTicks = Math.max(0, this.shelterUnsafeTicks - EVALUATION_INTERVAL_TICKS);

			if (this.clearDangerTicks >= CALM_GRACE_TICKS) {
				this.clearActiveSafetyTarget(villager);
				this.retargetCooldownTicks = 0;
				return false;
			}

			// Inside the grace period the old target keeps being pushed, even though this
			// evaluation saw no danger.
			if (this.activeSafetyTarget != null) {
				this.reapplyActiveSafetyTarget(villager, false);
				return true;
			}

			return false;
		}

		// Marks real danger now, which restarts the grace period checked on off-schedule ticks.
		this.lastRealDangerAge = villager.field_6012;
		if (performanceGovernor != null) {
			performanceGovernor.markPanicActivity(villager);
		}
		this.clearDangerTicks = 0;

		// A locked target is reused without running target selection or its reachability searches.
		if (this.isLockedSafetyTargetValid(villager, danger, performanceGovernor)) {
			this.reapplyActiveSafetyTarget(villager, false);
			return true;
		}

		Optional<SafetyTarget> safetyTarget = this.chooseSafetyTarget(villager, taskData, danger, performanceGovernor);
		// With no target, the walk memory is dropped if it still points at the old target, yet
		// true is returned because danger is still active.
		if (safetyTarget.isEmpty()) {
			this.clearActiveSafetyTarget(villager);

			VillagerDiagnostics.debug(villager, "Panic safety active but no reachable safety target was found");

			this.retargetCooldownTicks = TARGET_COOLDOWN_TICKS;
			return true;
		}

		SafetyTarget target = safetyTarget.get();
		// Same kind of target close to the current one: keep it and extend the lock
		if (this.activeSafetyTarget != null && this.activeSafetyType == target.type()
				&& this.activeSafetyTarget.method_19771(target.pos(), 2.0D)) {
			// Confirming a nearby target of the same type renews the lock without a forced memory
			// rewrite.
			this.activeSafetyLockedUntilAge = villager.field_6012 + TARGET_LOCK_TICKS;
			this.reapplyActiveSafetyTarget(villager, false);
			this.retargetCooldownTicks = TARGET_COOLDOWN_TICKS;
			return true;
		}

		this.applySafetyTarget(villager, target, danger);

		return true;
	}

	/**
	 * Reads the clearDangerTicks cached at the last evaluation and does not look at the villager.
	 */
	public boolean isDangerActive() {
		return this.activeSafetyTarget != null && this.clearDangerTicks < CALM_GRACE_TICKS;
	}

	/**
	 * Uses the villager's current age, so it stays accurate between evaluations.
	 */
	public boolean isDangerActive(class_1646 villager) {
		return this.activeSafetyTarget != null && this.ticksSinceLastRealDanger(villager) < CALM_GRACE_TICKS;
	}

	/**
	 * Tests remembered threats within 22 blocks using only the cheap test, with no path checks. A
	 * raid or the weather condition also suppresses task capture.
	 */
	public boolean shouldSuppressTaskCapture(class_1646 villager) {
		class_4095<class_1646> brain = villager.method_18868();
		// Passing null task data means only the brain's bed memory in the same world is used as
		// home.
		class_2338 home = this.getHomePos(villager, null);

		boolean rememberedThreat = getMemory(brain, class_4140.field_18452)
				.filter(entity -> this.isQualifiedThreat(villager, entity, home, 22.0D, false)).isPresent();

		return this.isDangerActive(villager) || rememberedThreat
				|| getMemory(brain, class_4140.field_22357)
						.filter(entity -> this.isQualifiedThreat(villager, entity, home, 22.0D, false)).isPresent()
				|| getMemory(brain, class_4140.field_18453)
						.filter(threat -> this.isQualifiedThreat(villager, threat, home, 22.0D, false)).isPresent()
				|| this.isRaidActive(villager)
				|| (villager.method_37908().method_8546() && villager.method_37908().method_22348(villager.method_24515()));
	}

	/**
	 * Stores the target, starts a fresh lock and forces an immediate memory write that skips the
	 * reapply throttle.
	 */
	private void applySafetyTarget(class_1646 villager, SafetyTarget safetyTarget, DangerInfo danger) {
		this.activeSafetyTarget = safetyTarget.pos();
		this.activeSafetyType = safetyTarget.type();
		this.activeSafetySpeed = safetyTarget.speed();
		this.activeSafetyCompletionRange = safetyTarget.completionRange();
		this.activeSafetyLockedUntilAge = villager.field_6012 + TARGET_LOCK_TICKS;
		this.retargetCooldownTicks = TARGET_COOLDOWN_TICKS;
		this.reapplyActiveSafetyTarget(villager, true);

		// With no threat the distance would be Double.MAX_VALUE, so "none" is logged instead.
		String nearestThreatDistance = danger.nearestThreat() == null ? "none"
				: String.format("%.1f", danger.nearestThreatDistance());

		VillagerDiagnostics.panicSummary(villager, "Panic safety target selected: " + safetyTarget.type() + " at "
				+ safetyTarget.pos() + " | threatCount=" + danger.hostileCount() + " nearestThreat="
				+ nearestThreatDistance + " highThreat=" + danger.highThreat() + " reason=" + danger.reason()
				+ " shelterUnsafeTicks=" + this.shelterUnsafeTicks);
	}

	/**
	 * Picks the target by priority: at low threat, golem rally, then a safe home, then meeting
	 * point. At high threat, a safe home, then golem, then meeting. Only weather yields the home
	 * alone.
	 */
	private Optional<SafetyTarget> chooseSafetyTarget(class_1646 villager, TaskData taskData, DangerInfo danger,
			VillagerPerformanceGovernor performanceGovernor) {
		class_2338 home = this.getHomePos(villager, taskData);
		// Only scanned hostiles near the bed can compromise it, and only when the danger includes
		// a mob threat.
		boolean homeCompromised = home != null && danger.mobThreat()
				&& this.isShelterCompromised(villager, home, danger);
		// Runs on every target choice so the unsafe countdown is updated even when no home target
		// is used.
		boolean homeUnsafe = this.updateShelterSafety(villager, home, danger, homeCompromised);
		Optional<SafetyTarget> homeTarget = Optional.empty();
		if (home != null) {
			// The home target is searched even when unsafe, since the weather-only branch may
			// still return it.
			homeTarget = this.findReachableNear(villager, home, SHELTER_SEARCH_RADIUS, performanceGovernor)
					.map(pos -> new SafetyTarget(SafetyTargetType.HOME, pos, 0.8F, 2));
		}

		// With weather alone the result is the home or empty, never a golem or meeting target.
		if (danger.weatherOnly()) {
			return homeTarget;
		}

		// Golem rally positions need many reachability checks, so they are only searched when this
		// gate passes.
		boolean golemEligible = this.shouldUseGolemRally(danger, homeUnsafe);
		Optional<SafetyTarget> golemTarget = golemEligible
				? this.findNearestReachableGolemTarget(villager, danger, performanceGovernor)
						.map(pos -> new SafetyTarget(SafetyTargetType.GOLEM, pos, 0.78F, 3))
				: Optional.empty();

		class_2338 meeting = this.getMeetingPos(villager, taskData);
		Optional<SafetyTarget> meetingTarget = Optional.empty();
		if (meeting != null) {
			// A reachable meeting spot within 8 blocks of any hostile or the nearest threat is
			// discarded instead of searching further.
			meetingTarget = this.findReachableNear(villager, meeting, 3, performanceGovernor)
					.filter(pos -> !this.isNearHostile(pos, danger, MEETING_THREAT_RADIUS))
					.map(pos -> new SafetyTarget(SafetyTargetType.MEETING, pos, 0.72F, 3));
		}

		// A villager already rallying at a golem keeps doing so while home stays unsafe, which
		// avoids switching back to an unsafe home.
		if (this.activeSafetyType == SafetyTargetType.GOLEM && danger.mobThreat() && homeUnsafe
				&& golemTarget.isPresent()) {
			return golemTarget;
		}

		if (!danger.highThreat()) {
			if (golemTarget.isPresent()) {
				return golemTarget;
			}

			if (homeTarget.isPresent() && !homeUnsafe) {
				return homeTarget;
			}

			return meetingTarget;
		}

		if (homeTarget.isPresent() && !homeUnsafe) {
			return homeTarget;
		}

		if (golemTarget.isPresent()) {
			return golemTarget;
		}

		return meetingTarget;
	}

	/**
	 * Example: a mob threat 12 blocks away with a safe home and no raid returns false, while one 9
	 * blocks away returns true. With no threat the distance is MAX_VALUE, so this is false.
	 */
	private boolean shouldUseGolemRally(DangerInfo danger, boolean homeUnsafe) {
		if (danger.raidThreat() || homeUnsafe) {
			return true;
		}

		return danger.mobThreat() && danger.nearestThreatDistance() <= GOLEM_RALLY_TRIGGER_DISTANCE;
	}

	private boolean isLockedSafetyTargetValid(class_1646 villager, DangerInfo danger,
			VillagerPerformanceGovernor performanceGovernor) {
		// Past the lock age the target must be chosen again, even if it is still good.
		if (this.activeSafetyTarget == null || villager.field_6012 >= this.activeSafetyLockedUntilAge) {
			return false;
		}

		if (this.activeSafetyType == null) {
			return false;
		}

		// Closeness to a hostile that voids the lock depends on the target type: 2.5 for home, 4.5
		// for golem, 8 for meeting.
		double threatRadius = switch (this.activeSafetyType) {
		case HOME -> 2.5D;
		case GOLEM -> GOLEM_RALLY_THREAT_RADIUS;
		case MEETING -> MEETING_THREAT_RADIUS;
		};

		if (threatRadius > 0.0D && this.isNearHostile(this.activeSafetyTarget, danger, threatRadius)) {
			return false;
		}

		// Passing true means a refused path-check budget keeps the lock instead of dropping it.
		return this.isReachable(villager, this.activeSafetyTarget, performanceGovernor, true);
	}

	private void reapplyActiveSafetyTarget(class_1646 villager, boolean force) {
		if (this.activeSafetyTarget == null) {
			return;
		}

		// The sentinel check comes first because age minus Integer.MIN_VALUE would overflow int.
		if (!force && this.lastSafetyReapplyAge != Integer.MIN_VALUE
				&& villager.field_6012 - this.lastSafetyReapplyAge < REAPPLY_INTERVAL_TICKS) {
			return;
		}

		// Stored before the write so the next unforced call waits REAPPLY_INTERVAL_TICKS.
		this.lastSafetyReapplyAge = villager.field_6012;

		class_4095<class_1646> brain = villager.method_18868();
		brain.method_18875(class_4140.field_19293);
		brain.method_18878(class_4140.field_18445,
				new class_4142(this.activeSafetyTarget, this.activeSafetySpeed, this.activeSafetyCompletionRange));

		if (villager.method_5942() != null) {
			villager.method_5942().method_23964(1.5F);
		}

	}

	/**
	 * The fields are reset before the early return so the type, speed and lock never outlive the
	 * target.
	 */
	private void clearActiveSafetyTarget(class_1646 villager) {
		class_2338 clearedTarget = this.activeSafetyTarget;

		this.activeSafetyTarget = null;
		this.activeSafetyType = null;
		this.activeSafetySpeed = 0.0F;
		this.activeSafetyCompletionRange = 0;
		this.activeSafetyLockedUntilAge = 0;

		// With no previous target there is no navigation or memory of ours to undo.
		if (clearedTarget == null) {
			return;
		}

		if (villager.method_5942() != null) {
			villager.method_5942().method_23965();
		}

		// Only drop the walk target if it still points at the safety target we set
		class_4095<class_1646> brain = villager.method_18868();
		Optional<class_4142> walkTarget = getMemory(brain, class_4140.field_18445);
		if (walkTarget.isPresent() && walkTarget.get().method_19094().method_18989().method_19771(clearedTarget, 2.0D)) {
			brain.method_18875(class_4140.field_18445);
			brain.method_18875(class_4140.field_19293);

			VillagerDiagnostics.debug(villager, "Cleared stale panic safety walk target after danger ended: "
					+ clearedTarget);
		}

	}

	/**
	 * Scans live hostiles in a box DANGER_RADIUS around the villager, sorted nearest first. Each
	 * gets the cheap test, and a few failing ones get a path check. Remembered threats are then
	 * added, and raid and weather are folded into the flags.
	 */
	private PanicSafetyManager.DangerInfo getDangerInfo(class_1646 villager, TaskData taskData,
			VillagerPerformanceGovernor performanceGovernor) {
		class_4095<class_1646> brain = villager.method_18868();
		class_2338 home = this.getHomePos(villager, taskData);
		List<class_1588> rawHostiles = villager.method_37908().method_8390(class_1588.class,
				villager.method_5829().method_1014(DANGER_RADIUS),
				hostile -> hostile.method_5805() && !hostile.method_7325());
		// Nearest first means the limited path-check budget goes to the closest hostiles.
		rawHostiles.sort(Comparator.comparingDouble(villager::method_5739));
		List<class_1588> hostiles = new ArrayList<>();
		int threatPathChecks = 0;
		for (class_1588 hostile : rawHostiles) {
			if (this.isCheapQualifiedThreat(villager, hostile, home, DANGER_RADIUS)) {
				hostiles.add(hostile);
				continue;
			}

			// Pathfinding is expensive, so only a few of the nearest hostiles get a path check
			if (threatPathChecks >= MAX_THREAT_PATH_CHECKS) {
				continue;
			}

			threatPathChecks++;
			if (this.isPathAccessibleThreat(villager, hostile, performanceGovernor)) {
				hostiles.add(hostile);
			}
		}

		// The field_18453 memory is preferred over field_18452, and both allow path checks within
		// 22 blocks.
		class_1309 rememberedThreat = getMemory(brain, class_4140.field_18453)
				.filter(entity -> this.isQualifiedThreat(villager, entity, home, 22.0D, true, performanceGovernor))
				.orElse(null);
		if (rememberedThreat == null) {
			rememberedThreat = getMemory(brain, class_4140.field_18452)
					.filter(entity -> this.isQualifiedThreat(villager, entity, home, 22.0D, true, performanceGovernor))
					.orElse(null);
		}

		class_1309 nearestThreat = rememberedThreat;
		// MAX_VALUE means "no threat". Callers compare it against CLOSE_THREAT_DISTANCE and
		// GOLEM_RALLY_TRIGGER_DISTANCE, which it never passes. A remembered threat starts the
		// search at its own distance, so only a closer scanned hostile replaces it.
		double nearestThreatDistance = rememberedThreat != null ? villager.method_5739(rememberedThreat) : Double.MAX_VALUE;

		for (class_1588 hostile : hostiles) {
			double distance = villager.method_5739(hostile);
			if (distance < nearestThreatDistance) {
				nearestThreatDistance = distance;
				nearestThreat = hostile;
			}
		}

		// Presence of either memory alone, unfiltered; it only counts once a live mob threat is
		// confirmed.
		boolean rawHurt = getMemory(brain, class_4140.field_18451).isPresent()
				|| getMemory(brain, class_4140.field_18452).isPresent();
		boolean avoiding = getMemory(brain, class_4140.field_22357)
				.filter(entity -> this.isQualifiedThreat(villager, entity, home, 22.0D, true, performanceGovernor))
				.isPresent();
		boolean raidThreat = this.isRaidActive(villager);
		boolean liveMobThreat = avoiding || nearestThreat != null || !hostiles.isEmpty();
		// A hurt memory with no current hostile is logged and ignored so an old hit does not
		// trigger panic.
		if (rawHurt && !liveMobThreat) {
			VillagerDiagnostics.debug(villager,
					"Ignoring stale hurt memory for panic safety because no current hostile is nearby");
		}
		// hurt is only true alongside a live threat, and then it forces high threat.
		boolean hurt = rawHurt && liveMobThreat;
		boolean weatherThreat = villager.method_37908().method_8546()
				&& villager.method_37908().method_22348(villager.method_24515());
		boolean active = liveMobThreat || weatherThreat || raidThreat;
		// Example: three qualifying hostiles, or one at 5.5 blocks, makes high threat. The weather
		// condition only does so together with the method_23886 check.
		boolean highThreat = hurt || raidThreat || hostiles.size() >= HIGH_THREAT_COUNT
				|| nearestThreatDistance <= CLOSE_THREAT_DISTANCE
				|| (weatherThreat && villager.method_37908().method_23886());
		boolean mobThreat = liveMobThreat || raidThreat;
		// Raids count as mob threats, so weatherOnly needs both no raid and no live mob threat.
		boolean weatherOnly = weatherThreat && !mobThreat;
		String reason = this.getDangerReason(rawHurt, avoiding, nearestThreat, hostiles, weatherThreat, liveMobThreat,
				raidThreat);

		return new PanicSafetyManager.DangerInfo(active, highThreat, weatherThreat, weatherOnly, mobThreat, raidThreat,
				hostiles, nearestThreat, nearestThreatDistance, reason);
	}

	/**
	 * Returns the first matching reason in a fixed order. A raid outranks everything, and
	 * "stale-hurt-ignored" is only reached when danger is not active at all.
	 */
	private String getDangerReason(boolean rawHurt, boolean avoiding, class_1309 nearestThreat,
			List<class_1588> hostiles, boolean weatherThreat, boolean liveMobThreat, boolean raidThreat) {
		if (raidThreat) {
			return "active-raid";
		}

		if (weatherThreat && !liveMobThreat) {
			return "weather";
		}

		if (avoiding) {
			return "avoid-target";
		}

		if (nearestThreat != null) {
			return "nearest-hostile";
		}

		if (!hostiles.isEmpty()) {
			return "scanned-hostile";
		}

		if (rawHurt) {
			return "stale-hurt-ignored";
		}

		return "none";
	}

	/**
	 * Checks at most the 3 nearest golems within 28 blocks. The lowest rally score across them
	 * wins, so the nearest golem can lose to a farther one with a safer spot.
	 */
	private Optional<class_2338> findNearestReachableGolemTarget(class_1646 villager, DangerInfo danger,
			VillagerPerformanceGovernor performanceGovernor) {
		List<class_1439> golems = villager.method_37908().method_8390(class_1439.class,
				villager.method_5829().method_1014(GOLEM_RADIUS), golem -> golem.method_5805() && !golem.method_7325());

		golems.sort(Comparator.comparingDouble(villager::method_5739));

		GolemRallyTarget bestTarget = null;
		int checkedGolems = 0;
		for (class_1439 golem : golems) {
			// Golems without any reachable rally spot still use up one of the three checks.
			if (checkedGolems >= MAX_GOLEMS_TO_CHECK) {
				break;
			}

			checkedGolems++;
			Optional<GolemRallyTarget> target = this.findBestGolemRallyTarget(villager, golem, danger,
					performanceGovernor);
			if (target.isEmpty()) {
				continue;
			}

			if (bestTarget == null || target.get().score() < bestTarget.score()) {
				bestTarget = target.get();
			}
		}

		return bestTarget == null ? Optional.empty() : Optional.of(bestTarget.pos());
	}

	/**
	 * Walks the positions method_25996 yields around the golem's block and scores each reachable
	 * one. Returns the lowest score, or empty if none is reachable within the check budget.
	 */
	private Optional<GolemRallyTarget> findBestGolemRallyTarget(class_1646 villager, class_1439 golem, DangerInfo danger,
			VillagerPerformanceGovernor performanceGovernor) {
		class_2338 golemPos = golem.method_24515();
		class_2338 bestPos = null;
		double bestScore = Double.MAX_VALUE;
		int checks = 0;

		for (class_2338 mutablePos : class_2338.method_25996(golemPos, GOLEM_RALLY_RADIUS, 2, GOLEM_RALLY_RADIUS)) {
			class_2338 pos = mutablePos.method_10062();
			// Spots within 4.5 blocks of a threat are skipped before a reachability check, so they
			// do not count toward the budget.
			if (this.isNearHostile(pos, danger, GOLEM_RALLY_THREAT_RADIUS)) {
				continue;
			}

			// Counts every reachability test, cached or not, so at most 36 run per golem.
			checks++;
			if (!this.isReachable(villager, pos, performanceGovernor, false)) {
				if (checks >= MAX_GOLEM_RALLY_CHECKS) {
					break;
				}
				continue;
			}

			double score = this.scoreGolemRallyPosition(villager, golemPos, pos, danger);
			if (score < bestScore) {
				bestScore = score;
				bestPos = pos;
			}

			if (checks >= MAX_GOLEM_RALLY_CHECKS) {
				break;
			}
		}

		return bestPos == null ? Optional.empty() : Optional.of(new GolemRallyTarget(bestPos, bestScore));
	}

	// Lower is better: close to the villager and golem, far from threats, ideally with the golem in between
	private double scoreGolemRallyPosition(class_1646 villager, class_2338 golemPos, class_2338 pos, DangerInfo danger) {
		double villagerDistance = Math.sqrt(this.squaredDistance(villager.method_24515(), pos));
		double golemDistance = Math.sqrt(this.squaredDistance(golemPos, pos));
		double threatDistance = Math.min(this.nearestThreatDistance(pos, danger), 18.0D);
		// Example: villager 3 blocks away, golem 2, threat 10 gives 1.35 + 1.5 - 12.5 = -9.65. If
		// the golem is between the spot and the nearest threat it becomes -14.65. The threat term
		// stops improving past 18 blocks.
		double score = villagerDistance * 0.45D + golemDistance * 0.75D - threatDistance * 1.25D;

		if (danger.nearestThreat() != null) {
			class_2338 threatPos = danger.nearestThreat().method_24515();
			// Both sides are squared distances, so the 2.0 margin is in squared blocks.
			if (this.squaredDistance(pos, threatPos) > this.squaredDistance(golemPos, threatPos) + 2.0D) {
				score -= 5.0D;
			}
		}

		// Standing on the golem's own block is penalized by 2.
		if (pos.equals(golemPos)) {
			score += 2.0D;
		}

		return score;
	}

	/**
	 * Measures block-to-block distance to every scanned hostile and the nearest threat, which may
	 * be a remembered one outside that list.
	 */
	private double nearestThreatDistance(class_2338 pos, DangerInfo danger) {
		double nearest = Double.MAX_VALUE;
		for (class_1588 hostile : danger.hostiles()) {
			nearest = Math.min(nearest, Math.sqrt(this.squaredDistance(pos, hostile.method_24515())));
		}

		if (danger.nearestThreat() != null) {
			nearest = Math.min(nearest, Math.sqrt(this.squaredDistance(pos, danger.nearestThreat().method_24515())));
		}

		// No threats at all yields 18, the same cap scoreGolemRallyPosition applies.
		return nearest == Double.MAX_VALUE ? 18.0D : nearest;
	}

	/**
	 * Only scanned hostiles are tested, not a remembered nearest threat; the first hostile near
	 * the bed with an open sampled line decides.
	 */
	private boolean isShelterCompromised(class_1646 villager, class_2338 home, DangerInfo danger) {
		for (class_1588 hostile : danger.hostiles()) {
			if (hostile.method_24515().method_19771(home, SHELTER_COMPROMISE_RADIUS)
					&& this.hasClearInteriorPath(villager.method_37908(), home, hostile)) {
				VillagerDiagnostics.info(villager, "Home shelter compromised by hostile inside shelter near bed: "
						+ hostile.method_24515());
				return true;
			}
		}

		return false;
	}

	// Samples points along the line from the bed to the hostile and fails on any block with a collision shape
	private boolean hasClearInteriorPath(class_1937 world, class_2338 home, class_1588 hostile) {
		// The line runs from the bed block's centre to the hostile's mid-height.
		class_243 start = class_243.method_24953(home);
		class_243 end = hostile.method_19538().method_1031(0.0D, hostile.method_17682() * 0.5D, 0.0D);
		double distance = start.method_1022(end);
		// About four samples per block. Sampling starts at step 1 and stops before the end, so the
		// bed block and the hostile block are left out. The hostile's foot and head blocks and
		// both halves of a bed are skipped too.
		int steps = Math.max(1, (int) Math.ceil(distance * 4.0D));

		for (int step = 1; step < steps; step++) {
			// Example: distance 2.3 gives ceil(9.2) = 10 steps, so t runs 0.1 to 0.9.
			double t = (double) step / steps;
			class_2338 pos = class_2338.method_49637(start.field_1352 + (end.field_1352 - start.field_1352) * t,
					start.field_1351 + (end.field_1351 - start.field_1351) * t,
					start.field_1350 + (end.field_1350 - start.field_1350) * t);
			if (pos.equals(home) || pos.equals(hostile.method_24515())
					|| pos.equals(hostile.method_24515().method_10084())) {
				continue;
			}

			class_2680 state = world.method_8320(pos);
			// A block passes if it carries the field_16443 tag or has an empty collision shape;
			// any other block blocks the line.
			if (!state.method_26164(class_3481.field_16443) && !state.method_26220(world, pos).method_1110()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Keeps the unsafe countdown: a compromise sets it to 120. While contested it holds at least
	 * 60, otherwise it drops by 5 per evaluation. Returns whether it is still above zero.
	 */
	private boolean updateShelterSafety(class_1646 villager, class_2338 home, DangerInfo danger,
			boolean homeCompromised) {
		if (home == null) {
			this.lastHomePos = null;
			this.shelterUnsafeTicks = 0;
			return false;
		}

		// A different home resets the countdown so an old home's compromise does not carry over.
		if (!home.equals(this.lastHomePos)) {
			this.lastHomePos = home;
			this.shelterUnsafeTicks = 0;
		}

		// Without a mob threat the countdown only decays.
		if (!danger.mobThreat()) {
			this.shelterUnsafeTicks = Math.max(0, this.shelterUnsafeTicks - EVALUATION_INTERVAL_TICKS);
			return this.shelterUnsafeTicks > 0;
		}

		boolean shelterContested = this.isShelterContested(home, danger);
		// Each compromise refills the hold to the full 120 ticks; the log line only appears when a
		// new hold starts.
		if (homeCompromised) {
			if (this.shelterUnsafeTicks <= 0) {
				VillagerDiagnostics.info(villager, "Shelter safety hold started: hostile has entered the home area");
			}
			this.shelterUnsafeTicks = SHELTER_UNSAFE_MEMORY_TICKS;
			return true;
		}

		// Contested alone only extends an existing hold and never starts one, and it raises the
		// hold to 60 rather than refilling it to 120.
		if (this.shelterUnsafeTicks > 0 && shelterContested) {
			this.shelterUnsafeTicks = Math.max(this.shelterUnsafeTicks, 60);
			return true;
		}

		// Neither compromised nor still contested, so the hold runs down.
		this.shelterUnsafeTicks = Math.max(0, this.shelterUnsafeTicks - EVALUATION_INTERVAL_TICKS);
		return this.shelterUnsafeTicks > 0;
	}

	/**
	 * True when any scanned hostile, or the nearest threat, stands within 9 blocks of the bed.
	 */
	private boolean isShelterContested(class_2338 home, DangerInfo danger) {
		for (class_1588 hostile : danger.hostiles()) {
			if (hostile.method_24515().method_19771(home, SHELTER_CONTESTED_RADIUS)) {
				return true;
			}
		}

		return danger.nearestThreat() != null
				&& danger.nearestThreat().method_24515().method_19771(home, SHELTER_CONTESTED_RADIUS);
	}

	/**
	 * Distances are between block positions, and a remembered nearest threat counts even when it
	 * is not in the scanned list.
	 */
	private boolean isNearHostile(class_2338 pos, DangerInfo danger, double radius) {
		for (class_1588 hostile : danger.hostiles()) {
			if (hostile.method_24515().method_19771(pos, radius)) {
				return true;
			}
		}

		return danger.nearestThreat() != null && danger.nearestThreat().method_24515().method_19771(pos, radius);
	}

	/**
	 * Tries the centre first, then returns the first reachable position in method_25996 order,
	 * which need not be the closest. Gives up after 18 failed neighbour checks.
	 */
	private Optional<class_2338> findReachableNear(class_1646 villager, class_2338 center, int radius,
			VillagerPerformanceGovernor performanceGovernor) {
		// Budget refusals count as unreachable here, because false is passed.
		if (this.isReachable(villager, center, performanceGovernor, false)) {
			return Optional.of(center);
		}

		int checks = 0;
		for (class_2338 mutablePos : class_2338.method_25996(center, radius, 2, radius)) {
			class_2338 pos = mutablePos.method_10062();
			if (pos.equals(center)) {
				continue;
			}

			if (this.isReachable(villager, pos, performanceGovernor, false)) {
				return Optional.of(pos);
			}

			// Only failures are counted, since a success returns at once.
			checks++;
			if (checks >= MAX_REACHABILITY_CHECKS) {
				break;
			}
		}

		return Optional.empty();
	}

	// Villagers are staggered by a per-UUID offset so they don't all evaluate on the same tick
	private boolean shouldEvaluate(class_1646 villager) {
		int interval = this.hasCheapDangerSignal(villager) ? EVALUATION_INTERVAL_TICKS
				: IDLE_EVALUATION_INTERVAL_TICKS;
		// Example: interval 5, offset 3 and age 7 gives floorMod(10, 5) = 0, so this tick
		// evaluates.
		return Math.floorMod(villager.field_6012 + this.getTickOffset(villager), interval) == 0;
	}

	/**
	 * The offset is taken modulo 10 even when the interval is 5, which still spreads villagers
	 * across the 5-tick cycle.
	 */
	private int getTickOffset(class_1646 villager) {
		return Math.floorMod(villager.method_5667().hashCode(), IDLE_EVALUATION_INTERVAL_TICKS);
	}

	/**
	 * Checks only whether memories exist, without testing the threats, so it is cheap enough to
	 * run every tick.
	 */
	private boolean hasCheapDangerSignal(class_1646 villager) {
		class_4095<class_1646> brain = villager.method_18868();
		return this.activeSafetyTarget != null || getMemory(brain, class_4140.field_18453).isPresent()
				|| getMemory(brain, class_4140.field_18451).isPresent()
				|| getMemory(brain, class_4140.field_18452).isPresent()
				|| getMemory(brain, class_4140.field_22357).isPresent() || this.isRaidActive(villager)
				|| (villager.method_37908().method_8546() && villager.method_37908().method_22348(villager.method_24515()));
	}

	/**
	 * Negative differences clamp to 0, so an age lower than the recorded one counts as danger just
	 * now.
	 */
	private int ticksSinceLastRealDanger(class_1646 villager) {
		if (this.lastRealDangerAge == Integer.MIN_VALUE) {
			return Integer.MAX_VALUE;
		}

		return Math.max(0, villager.field_6012 - this.lastRealDangerAge);
	}

	/**
	 * Checks liveness, same world and radius first, then the cheap test. Only when allowPathCheck
	 * is set and that fails does it spend a path check.
	 */
	private boolean isQualifiedThreat(class_1646 villager, class_1309 threat, class_2338 home, double radius,
			boolean allowPathCheck, VillagerPerformanceGovernor performanceGovernor) {
		return threat != null && threat.method_5805() && !threat.method_7325()
				&& threat.method_37908() == villager.method_37908() && villager.method_5739(threat) <= radius
				&& (this.isCheapQualifiedThreat(villager, threat, home, radius)
						|| allowPathCheck
								&& this.isPathAccessibleThreat(villager, threat, performanceGovernor));
	}

	private boolean isQualifiedThreat(class_1646 villager, class_1309 threat, class_2338 home, double radius,
			boolean allowPathCheck) {
		return this.isQualifiedThreat(villager, threat, home, radius, allowPathCheck, null);
	}

	/**
	 * Any threat within 4 blocks qualifies. Farther ones need a clear line or a clear path into
	 * the home.
	 */
	private boolean isCheapQualifiedThreat(class_1646 villager, class_1309 threat, class_2338 home, double radius) {
		return threat != null && threat.method_5805() && !threat.method_7325()
				&& threat.method_37908() == villager.method_37908() && villager.method_5739(threat) <= radius
				&& (villager.method_5739(threat) <= VERY_CLOSE_THREAT_DISTANCE
						|| this.hasClearLineToThreat(villager, threat)
						|| this.isShelterThreat(villager, home, threat));
	}

	/**
	 * Casts a ray from the villager to the threat's mid-height and qualifies only when the ray
	 * hits nothing (field_1333), with the villager itself passed to the ray context.
	 */
	private boolean hasClearLineToThreat(class_1646 villager, class_1309 threat) {
		class_243 start = villager.method_33571();
		class_243 end = threat.method_19538().method_1031(0.0D, threat.method_17682() * 0.5D, 0.0D);
		class_239 result = villager.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, villager));
		return result.method_17783() == class_239.class_240.field_1333;
	}

	/**
	 * Only class_1588 threats and a known home can make a shelter threat.
	 */
	private boolean isShelterThreat(class_1646 villager, class_2338 home, class_1309 threat) {
		if (!(threat instanceof class_1588 hostile) || home == null) {
			return false;
		}

		return hostile.method_24515().method_19771(home, SHELTER_COMPROMISE_RADIUS)
				&& this.hasClearInteriorPath(villager.method_37908(), home, hostile);
	}

	/**
	 * Only threats within 8 blocks are path-checked, and a refused budget counts as inaccessible.
	 */
	private boolean isPathAccessibleThreat(class_1646 villager, class_1309 threat,
			VillagerPerformanceGovernor performanceGovernor) {
		if (villager.method_5942() == null || villager.method_5739(threat) > PATH_ACCESS_THREAT_DISTANCE) {
			return false;
		}

		if (performanceGovernor != null && !performanceGovernor.tryStartPathCheck(villager, "panic-threat-access")) {
			return false;
		}

		// A path with method_21655 true to the threat's block counts as access; the 1 is the
		// accuracy passed to method_6348.
		class_11 path = villager.method_5942().method_6348(threat.method_24515(), 1);
		return path != null && path.method_21655();
	}

	/**
	 * On a server world, a non-null method_19502 result at the villager's block counts as an
	 * active raid.
	 */
	private boolean isRaidActive(class_1646 villager) {
		if (villager.method_37908() instanceof class_3218 serverWorld) {
			return serverWorld.method_19502(villager.method_24515()) != null;
		}

		return false;
	}

	/**
	 * Uses the governor's cached answer when there is one. If the budget refuses a new check, the
	 * caller's fallback is returned. Fresh results are only remembered when a governor is present.
	 */
	private boolean isReachable(class_1646 villager, class_2338 pos, VillagerPerformanceGovernor performanceGovernor,
			boolean assumeReachableWhenBudgetEmpty) {
		if (villager.method_5942() == null || pos == null) {
			return false;
		}

		if (performanceGovernor != null) {
			Optional<Boolean> cached = performanceGovernor.getCachedReachability(villager, pos);
			if (cached.isPresent()) {
				return cached.get();
			}

			if (!performanceGovernor.tryStartPathCheck(villager, "panic-reachability")) {
				return assumeReachableWhenBudgetEmpty;
			}
		}

		class_11 path = villager.method_5942().method_6348(pos, 1);
		boolean reachable = path != null && path.method_21655();
		if (performanceGovernor != null) {
			performanceGovernor.rememberReachability(villager, pos, reachable);
		}
		return reachable;
	}

	/**
	 * Task data wins. Otherwise the bed memory is used only if it lies in the villager's current
	 * world.
	 */
	private class_2338 getHomePos(class_1646 villager, TaskData taskData) {
		if (taskData != null && taskData.getBedPos() != null) {
			return taskData.getBedPos();
		}

		return getMemory(villager.method_18868(), class_4140.field_18438)
				.filter(bed -> bed.comp_2207().equals(villager.method_37908().method_27983())).map(class_4208::comp_2208)
				.orElse(null);
	}

	/**
	 * Same lookup order as getHomePos, using task data's meeting point and the field_18440 memory.
	 */
	private class_2338 getMeetingPos(class_1646 villager, TaskData taskData) {
		if (taskData != null && taskData.getMeetingPointPos() != null) {
			return taskData.getMeetingPointPos();
		}

		return getMemory(villager.method_18868(), class_4140.field_18440)
				.filter(meeting -> meeting.comp_2207().equals(villager.method_37908().method_27983()))
				.map(class_4208::comp_2208).orElse(null);
	}

	/**
	 * Turns a null Optional from method_46873 into an empty one so callers can chain on it.
	 */
	private static <T> Optional<T> getMemory(class_4095<class_1646> brain, class_4140<T> type) {
		Optional<T> memory = brain.method_46873(type);
		return memory == null ? Optional.empty() : memory;
	}

	/**
	 * Squared distance between block coordinates; callers take the square root when they need
	 * blocks.
	 */
	private double squaredDistance(class_2338 first, class_2338 second) {
		double dx = first.method_10263() - second.method_10263();
		double dy = first.method_10264() - second.method_10264();
		double dz = first.method_10260() - second.method_10260();
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Snapshot of one evaluation; nearestThreatDistance is Double.MAX_VALUE when nearestThreat is
	 * null.
	 */
	private record DangerInfo(boolean active, boolean highThreat, boolean weatherThreat, boolean weatherOnly,
			boolean mobThreat, boolean raidThreat, List<class_1588> hostiles, class_1309 nearestThreat,
			double nearestThreatDistance, String reason) {

		private int hostileCount() {
			return this.hostiles.size();
		}
	}

	/**
	 * Lower scores are better, as in scoreGolemRallyPosition.
	 */
	private record GolemRallyTarget(class_2338 pos, double score) {
	}

	/**
	 * Speed and completion range are written into the walk-target memory on every reapply.
	 */
	private record SafetyTarget(SafetyTargetType type, class_2338 pos, float speed, int completionRange) {
	}

	/**
	 * Preference among these comes from chooseSafetyTarget and threat level, not from declaration
	 * order.
	 */
	private enum SafetyTargetType {
		HOME, GOLEM, MEETING
	}
}
