/*
 * Attaches per-villager AI state to class_1646 and drives it from the head and tail of
 * method_5958, while the method_5652 and method_5749 hooks write and read the TaskData as NBT. The
 * head hook classifies the villager (panic, crowding, calm idle, anchors), throttles brain
 * capture, crowd detection and optional work by staggered intervals, and ticks the stuck detector;
 * night-sleep repair or enforcement can end it early. The tail hook runs a priority chain: panic
 * safety, recovery lease, relocation, external movement request, proactive route correction, then
 * stuck recovery. The first branch that acts returns. Every helper object is a per-instance field,
 * so villagers never share detector, recovery or governor state.
 */
package com.talvito.villagerai.mixin;

import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.navigation.RouteFailureMemory;
import com.talvito.villagerai.recovery.NavigationRecovery;
import com.talvito.villagerai.safety.PanicSafetyManager;
import com.talvito.villagerai.settlement.VillageRebinder;
import com.talvito.villagerai.settlement.VillagerDoorCleanup;
import com.talvito.villagerai.util.CrowdInfo;
import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerAITaskDataProvider;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerPerformanceGovernor;
import com.talvito.villagerai.watchdog.StuckDetector;

import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_1646")
public abstract class VillagerEntityMixin implements VillagerAITaskDataProvider {
	/**
	 * This is the object returned by getVillagerAI$taskData and persisted by the NBT hooks.
	 */
	private TaskData villagerAI$taskData = new TaskData();
	private StuckDetector villagerAI$stuckDetector = new StuckDetector();
	private NavigationRecovery villagerAI$recoveryManager = new NavigationRecovery();
	private RouteFailureMemory villagerAI$routeFailures = new RouteFailureMemory();
	private VillageRebinder villagerAI$villageRebinder = new VillageRebinder();
	private VillagerDoorCleanup villagerAI$doorCleanup = new VillagerDoorCleanup();
	private PanicSafetyManager villagerAI$panicSafetyManager = new PanicSafetyManager();
	private VillagerPerformanceGovernor villagerAI$performanceGovernor = new VillagerPerformanceGovernor();
	/**
	 * Starts as CrowdInfo.NONE and is replaced only on crowd-detection ticks, so both hooks may
	 * read a result up to 60 ticks old.
	 */
	private CrowdInfo villagerAI$crowdInfo = CrowdInfo.NONE;
	/**
	 * Integer.MIN_VALUE marks the offset as not yet computed; floorMod by 120 can never return it,
	 * so the sentinel cannot collide with a real offset.
	 */
	private int villagerAI$tickOffset = Integer.MIN_VALUE;
	private int villagerAI$tickCounter = 0; // 内部 Tick 计数器
	/**
	 * This field and the next one cache villagerAI$shouldSuppressTaskCapture; MIN_VALUE forces a
	 * real check on first use.
	 */
	private boolean villagerAI$cachedSuppressTaskCapture = false;
	private int villagerAI$nextSuppressTaskCaptureCheckAge = Integer.MIN_VALUE;

	@Inject(method = "method_5958", at = @At("HEAD"))
	private void onTickStart(CallbackInfo ci) {
		villagerAI$tickCounter++; // 手动计数
		class_1308 villager = (class_1308)(Object)this;
		class_1646 villagerEntity = (class_1646)(Object)this;
		// Ticked before any other governor query in this method.
		villagerAI$performanceGovernor.tick(villagerEntity);
		boolean dangerActive = villagerAI$panicSafetyManager.isDangerActive(villagerEntity);
		boolean activeOrRecentPanic = dangerActive || villagerAI$performanceGovernor.isRecentPanic(villagerEntity);
		// Crowd detection runs every 20 ticks normally, every 40 when crowded and every 60 when
		// severe; the choice uses the previous detection result.
		int crowdDetectionInterval = villagerAI$crowdInfo.isSevere() ? 60 : (villagerAI$crowdInfo.isCrowded() ? 40 : 20);
		// 按拥挤程度调整拥挤检测频率
		if (villagerAI$runsEvery(villagerEntity, crowdDetectionInterval)) {
			villagerAI$crowdInfo = CrowdInfo.detect(villagerEntity);
		}
		// 静休计算，用于跳过不必要的重型感知和循环处理
		boolean externalMovementRequest = VillagerAIMovementApi.hasActiveRequest(villagerEntity);
		boolean activeMovementIntent = villagerAI$stuckDetector.hasActiveMovementIntent(villager, villagerAI$taskData);
		// Calm means all of these hold: no danger or recent panic, no external request, no
		// movement intent, zero stuck time, zero recovery attempts, and no relocation.
		boolean calmNoIntent = !activeOrRecentPanic
				&& !externalMovementRequest
				&& !activeMovementIntent
				&& villagerAI$stuckDetector.getStuckDuration() == 0
				&& villagerAI$recoveryManager.getAttemptCount() == 0
				&& !villagerAI$taskData.isRelocating();
		boolean hasCoreAnchor = villagerAI$taskData.hasAnyCoreAnchor();
		boolean idleSleep = calmNoIntent && hasCoreAnchor;
		// 无核心 anchor 的村民不享受「静休睡眠」优化，使用单独的捕获间隔。
		boolean anchorlessIdle = calmNoIntent && !hasCoreAnchor;
		// 拥挤村民在无恐慌时低频捕获 brain 状态。
		boolean severeHarmlessCrowding = villagerAI$crowdInfo.isSevere() && !activeOrRecentPanic;
		// Stable capture runs every 120 ticks in idle sleep, 80 for anchorless idle, 100 for
		// severe harmless crowding, 60 when crowded, otherwise 20. Walk capture checks the cases
		// in the same order with 20, 20, 10, 5 and 1 (every tick).
		int stableCaptureInterval = idleSleep ? 120 : (anchorlessIdle ? 80 : (severeHarmlessCrowding ? 100 : (villagerAI$crowdInfo.isCrowded() ? 60 : 20)));
		int walkCaptureInterval = idleSleep ? 20 : (anchorlessIdle ? 20 : (severeHarmlessCrowding ? 10 : (villagerAI$crowdInfo.isCrowded() ? 5 : 1)));
		// 清理旧版瞬态 POI 记忆；静休村民低频执行。
		if (!idleSleep || villagerAI$runsEvery(villagerEntity, 100)) {
			villagerAI$taskData.cleanupLegacyTransientPoiMemory(villagerEntity);
		}
		// Ticks every head call with a step of 1, unlike the throttled work around it.
		villagerAI$taskData.tickTemporaryUnreachableTarget(1, villagerEntity);
		boolean suppressTaskCapture = VillagerAIMovementApi.shouldSuppressTaskCapture(villagerEntity)
				|| villagerAI$shouldSuppressTaskCapture(villagerEntity, activeOrRecentPanic)
				|| villagerAI$recoveryManager.hasActiveRecoveryLease();
		// Stable anchors are also left alone while stuck time or recovery attempts are non-zero,
		// whereas the walk capture below checks only suppressTaskCapture.
		boolean suppressStableAnchorCapture = suppressTaskCapture
				|| villagerAI$stuckDetector.getStuckDuration() > 0
				|| villagerAI$recoveryManager.getAttemptCount() > 0;
		// 床位扫描进行中或搬迁时，不等待间隔直接捕获稳定 anchor
		boolean captureStableAnchors = villagerAI$taskData.hasMissingBedScanInProgress()
				|| villagerAI$runsEvery(villagerEntity, stableCaptureInterval)
				|| villagerAI$taskData.isRelocating();
		// The call runs on every unsuppressed tick; captureStableAnchors is passed as a flag
		// rather than gating the call itself.
		if (!suppressStableAnchorCapture) {
			// 传入内部 tick 计数与恐慌状态
			villagerAI$taskData.captureFromBrain(villagerEntity, captureStableAnchors, false, villagerAI$tickCounter, activeOrRecentPanic);
		}
		if (!suppressTaskCapture && villagerAI$runsEvery(villagerEntity, walkCaptureInterval)) {
			villagerAI$taskData.captureFromBrain(villagerEntity, false, true);
		}
		// If either night-sleep step returns true, route intelligence, route failures, rebinding,
		// door cleanup, the stuck detector and the snapshot are all skipped for this tick.
		if (villagerAI$taskData.repairNightSleepMemory(villagerEntity, dangerActive)) {
			return;
		}
		if (villagerAI$taskData.enforceNightSleepPriority(villagerEntity, dangerActive)) {
			return;
		}
		if (hasCoreAnchor && !activeOrRecentPanic && villagerAI$performanceGovernor.shouldRunNonUrgentWork(villagerEntity)) {
			// Route intelligence runs every 20 ticks, every 120 when crowded and every 200 when
			// severe, and the interval is passed on. Because && short-circuits,
			// tryStartOptionalWork is asked only on due ticks.
			int routeIntelligenceInterval = villagerAI$crowdInfo.isSevere() ? 200 : (villagerAI$crowdInfo.isCrowded() ? 120 : 20);
			if (villagerAI$runsEvery(villagerEntity, routeIntelligenceInterval) && villagerAI$performanceGovernor.tryStartOptionalWork(villagerEntity, "route-intelligence")) {
				villagerAI$taskData.tickRouteIntelligence(villagerEntity, routeIntelligenceInterval);
			}
		}
		// Idle-sleeping villagers tick route failures every 20 ticks; all others tick them every
		// tick.
		if (!idleSleep || villagerAI$runsEvery(villagerEntity, 20)) {
			villagerAI$routeFailures.tick(villagerEntity);
		}
		// Rebinding is skipped when crowded or panicking. tryStartOptionalWork comes last, so it
		// is called only after every other condition passes.
		if (!villagerAI$crowdInfo.isCrowded()
				&& !activeOrRecentPanic
				&& villagerAI$performanceGovernor.shouldRunNonUrgentWork(villagerEntity)
				&& villagerAI$villageRebinder.shouldRunThisTick(villagerEntity)
				&& villagerAI$performanceGovernor.tryStartOptionalWork(villagerEntity, "village-rebinding")) {
			villagerAI$villageRebinder.tick(villagerEntity, villagerAI$taskData);
		}
		// 门清理为非必需工作，仅在不拥挤且非静休时执行。
		if (!villagerAI$crowdInfo.isCrowded() && !idleSleep && villagerAI$doorCleanup.shouldRunThisTick(villagerEntity)
				&& villagerAI$performanceGovernor.tryStartOptionalWork(villagerEntity, "door-cleanup")) {
			villagerAI$doorCleanup.tick(villagerEntity);
		}
		// The stuck detector is never ticked in idle sleep, and under severe harmless crowding it
		// is ticked only every 5 ticks.
		if (!idleSleep && (!severeHarmlessCrowding || villagerAI$runsEvery(villagerEntity, 5))) {
			villagerAI$stuckDetector.tick(villager, villagerAI$taskData);
		}
		
		// 每100 tick打印一次诊断信息，帮助调试卡死问题
		if (villagerAI$runsEvery(villagerEntity, 100) && (villagerAI$stuckDetector.getStuckDuration() > 0
				|| villagerAI$stuckDetector.hasActiveMovementIntent(villager, villagerAI$taskData)
				|| villagerAI$taskData.isRelocating())) {
			VillagerDiagnostics.debug(villagerEntity, VillagerDiagnostics.brainSnapshot(villagerEntity, villagerAI$taskData, "State snapshot"));
		}
	}
	
	@Inject(method = "method_5958", at = @At("TAIL"))
	private void onTickEnd(CallbackInfo ci) {
		class_1308 villager = (class_1308)(Object)this;
		class_1646 villagerEntity = (class_1646)(Object)this;
		// Recomputed here because the head and tail injections share no locals.
		boolean activeOrRecentPanic = villagerAI$panicSafetyManager.isDangerActive(villagerEntity)
				|| villagerAI$performanceGovernor.isRecentPanic(villagerEntity);
		boolean harmlessCrowding = villagerAI$crowdInfo.isCrowded() && !activeOrRecentPanic;
		// Through shouldRunPanicSafety, crowded calm villagers run panic safety only on interval
		// ticks; on skipped ticks the short-circuit keeps panicSafetyManager.tick from being
		// called.
		boolean panicHandled = shouldRunPanicSafety(villagerEntity, activeOrRecentPanic)
				&& villagerAI$panicSafetyManager.tick(villagerEntity, villagerAI$taskData, villagerAI$performanceGovernor);
		if (panicHandled) {
			// Keep any recovery lease ticking while panic is being handled.
			villagerAI$recoveryManager.tickRecoveryLease(
					villagerEntity, villagerAI$taskData, villagerAI$routeFailures, true, villagerAI$performanceGovernor);
			// Any external request is deferred with a reason naming the blocker; the
			// lease-cancellation and relocation branches below do the same.
			VillagerAIMovementApi.deferActiveRequest(villagerEntity, "deferred_by_panic");
			return;
		}
		NavigationRecovery.RecoveryLeaseStatus leaseStatus = villagerAI$recoveryManager.tickRecoveryLease(
				villagerEntity, villagerAI$taskData, villagerAI$routeFailures, activeOrRecentPanic, villagerAI$performanceGovernor);
		// PROGRESSED resets the stuck detector so stuck state starts over; ACTIVE returns without
		// deferring the request, and only NONE-like statuses fall through.
		if (leaseStatus == NavigationRecovery.RecoveryLeaseStatus.PROGRESSED) {
			villagerAI$stuckDetector.reset(villager);
			return;
		}
		if (leaseStatus == NavigationRecovery.RecoveryLeaseStatus.CANCELLED) {
			VillagerAIMovementApi.deferActiveRequest(villagerEntity, "deferred_by_recent_panic");
			return;
		}
		if (leaseStatus == NavigationRecovery.RecoveryLeaseStatus.ACTIVE) {
			return;
		}
		if (villagerAI$taskData.isRelocating()) {
			VillagerAIMovementApi.deferActiveRequest(villagerEntity, "deferred_by_relocation");
			return;
		}
		// A true result means the external request handled this tick, so neither route correction
		// nor stuck recovery runs.
		if (VillagerAIMovementApi.tickMovementRequest(
				villagerEntity, villagerAI$crowdInfo, villagerAI$performanceGovernor, activeOrRecentPanic)) {
			return;
		}
		// Ask pathfinding for a safe corrective goal before the heavier stuck-state path gets involved.
		if (!activeOrRecentPanic
				&& villagerAI$stuckDetector.getStuckDuration() < 60
				&& villagerAI$stuckDetector.shouldTryProactiveRouteCorrection(villager, villagerAI$taskData, harmlessCrowding)) {
			if (villagerAI$stuckDetector.shouldProtectActiveVanillaPath(villager)) {
				VillagerDiagnostics.debug(villagerEntity,
						"Protecting active vanilla path; proactive route correction skipped until stronger failure evidence appears");
				return;
			}
			boolean corrected = villagerAI$recoveryManager.attemptRouteCorrection(
					villager, villagerAI$taskData, villagerAI$routeFailures, villagerAI$performanceGovernor);
			if (corrected) {
				VillagerDiagnostics.info(villagerEntity, "Proactive route correction started; waiting for verified progress.");
				return;
			}
		}
		if (villagerAI$stuckDetector.isStuck(villager, villagerAI$taskData, harmlessCrowding, villagerAI$crowdInfo.isSevere())) {
			// 在 panic 期间不要执行死锁恢复，避免与正常的 panic 逃离冲突
			if (activeOrRecentPanic) {
				VillagerDiagnostics.debug(villagerEntity, "Skipping recovery during active/recent panic so panic movement does not poison anchor memory");
				return;
			}
			
			VillagerDiagnostics.warn(villagerEntity, "STUCK STATE DETECTED - Triggering recovery...");
			
			// A false result is logged as a cooldown skip; the detector is not reset here, so the
			// stuck verdict can trigger again on a later tick.
			boolean recoverySuccess = villagerAI$recoveryManager.attemptRecovery(
					villager, villagerAI$taskData, villagerAI$routeFailures, villagerAI$performanceGovernor);
			if (recoverySuccess) {
				VillagerDiagnostics.info(villagerEntity, "Recovery started; detector remains active until movement is verified.");
			} else {
				VillagerDiagnostics.debug(villagerEntity, "Recovery skipped due to cooldown");
			}
		}
	}
	
	@Inject(method = "method_5652", at = @At("TAIL"))
	private void writeVillagerAITaskData(class_2487 nbt, CallbackInfo ci) {
		class_1646 villager = (class_1646)(Object)this;
		// Runs at the tail, so the task data is appended to the same compound after the entity's
		// own write.
		villagerAI$taskData.writeToNBT(nbt, villager);
	}
	
	@Inject(method = "method_5749", at = @At("TAIL"))
	private void readVillagerAITaskData(class_2487 nbt, CallbackInfo ci) {
		class_1646 villager = (class_1646)(Object)this;
		villagerAI$taskData.readFromNBT(nbt, villager);
	}
	
	@Override
	public TaskData getVillagerAI$taskData() {
		return villagerAI$taskData;
	}
	
	public StuckDetector getVillagerAI$stuckDetector() {
		return villagerAI$stuckDetector;
	}
	
	public NavigationRecovery getVillagerAI$recoveryManager() {
		return villagerAI$recoveryManager;
	}

	private boolean villagerAI$runsEvery(class_1646 villager, int intervalTicks) {
		// floorMod keeps the result non-negative even when the sum is negative. Example:
		// field_6012 95, offset 25, interval 20 gives 120 mod 20 = 0, so it runs; with offset 30
		// the same interval is due five ticks earlier, at 90.
		return Math.floorMod(villager.field_6012 + villagerAI$getTickOffset(villager), intervalTicks) == 0;
	}

	private int villagerAI$getTickOffset(class_1646 villager) {
		if (villagerAI$tickOffset == Integer.MIN_VALUE) {
			// Computed once per instance from method_5667().hashCode(), reduced into 0..119, and
			// reused afterwards, so villagers spread their interval work over different ticks.
			villagerAI$tickOffset = Math.floorMod(villager.method_5667().hashCode(), 120);
		}
		return villagerAI$tickOffset;
	}
	
	private boolean shouldRunPanicSafety(class_1646 villager, boolean activeOrRecentPanic) {
		if (activeOrRecentPanic || !villagerAI$crowdInfo.isCrowded()) {
			return true;
		}
		// When crowded and calm, panic safety runs every 10 ticks, or every 20 when severe.
		int interval = villagerAI$crowdInfo.isSevere() ? 20 : 10;
		return villagerAI$runsEvery(villager, interval);
	}
	
	private boolean villagerAI$shouldSuppressTaskCapture(class_1646 villager, boolean activeOrRecentPanic) {
		int age = villager.field_6012;
		// A check is due on first use, once age reaches the stored next age, or when age falls
		// more than 200 below it, which covers an age counter that moved backwards.
		boolean checkExpired = villagerAI$nextSuppressTaskCaptureCheckAge == Integer.MIN_VALUE
				|| age >= villagerAI$nextSuppressTaskCaptureCheckAge
				|| age < villagerAI$nextSuppressTaskCaptureCheckAge - 200;
		if (activeOrRecentPanic || villagerAI$cachedSuppressTaskCapture || checkExpired) {
			villagerAI$cachedSuppressTaskCapture = villagerAI$panicSafetyManager.shouldSuppressTaskCapture(villager);
			// While suppression is on or panic is active, it rechecks every tick; otherwise the
			// result is held for 5, 10 or 20 ticks by crowding. Example: age 400 while crowded but
			// not severe sets the next check to 410.
			int interval = !villagerAI$cachedSuppressTaskCapture && !activeOrRecentPanic
					? (villagerAI$crowdInfo.isSevere() ? 20 : (villagerAI$crowdInfo.isCrowded() ? 10 : 5))
					: 1;
			villagerAI$nextSuppressTaskCaptureCheckAge = age + interval;
		}
		return villagerAI$cachedSuppressTaskCapture;
	}
}
