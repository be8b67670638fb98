/*
 * Rations wide missing-bed scans, and the blocks those scans may inspect, across all villagers
 * that share the object returned by method_37908. tryStartWideMissingBedScan admits a scan only
 * after a per-villager warmup, and only while the shared per-tick and per-20-tick counters have
 * room. claimWideScanBlockBudget hands out slices of a per-tick block allowance. Both methods call
 * getState and then refreshWindows before reading counters, so counts reset as worldTick moves on.
 */
package com.talvito.villagerai.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_1937;

public final class VillagerExpensiveWorkGovernor {
	/**
	 * One budget per world key. Under WeakHashMap rules an entry can be dropped once its key is no
	 * longer referenced elsewhere.
	 */
	private static final Map<class_1937, BudgetState> WORLD_BUDGETS = new WeakHashMap<>();

	private VillagerExpensiveWorkGovernor() {
	}

	public static boolean tryStartWideMissingBedScan(class_1646 villager, int ticksSinceLoad, boolean activeOrRecentPanic) {
		if (activeOrRecentPanic) {
			return false;
		}

		VillagerAIConfig config = VillagerAIConfig.get();
		int staggerTicks = Math.max(0, config.wideScanWarmupStaggerTicks());
		// floorMod keeps the offset in 0..staggerTicks even for negative hash codes. For example,
		// base 40 and stagger 20 give each villager a fixed warmup between 40 and 60 ticks, so
		// villagers do not all start on the same tick.
		int warmupTicks = Math.max(0, config.wideScanWarmupBaseTicks())
				+ Math.floorMod(villager.method_5667().hashCode(), staggerTicks + 1);
		if (ticksSinceLoad < warmupTicks) {
			return false;
		}

		long worldTick = villager.method_37908().method_8510();
		BudgetState state = getState(villager);
		refreshWindows(state, worldTick);

		int tickBudget = config.wideScansPerTick();
		int secondBudget = config.wideScansPerSecond();
		// A non-positive budget turns the limit off: the scan is allowed and is not counted.
		if (tickBudget <= 0 || secondBudget <= 0) {
			return true;
		}

		if (state.scansThisTick >= tickBudget || state.scansThisSecond >= secondBudget) {
			if (VillagerDiagnostics.shouldLogPerformanceSummary()) {
				VillagerDiagnostics.performanceSummary(
						villager,
						"Deferred missing-bed scan due to shared wide-scan budget tick=" + state.scansThisTick + "/" + tickBudget
								+ " second=" + state.scansThisSecond + "/" + secondBudget
				);
			}
			return false;
		}

		state.scansThisTick++;
		state.scansThisSecond++;
		return true;
	}

	public static int claimWideScanBlockBudget(class_1646 villager) {
		VillagerAIConfig config = VillagerAIConfig.get();
		int requested = Math.max(1, config.wideScanBlocksPerSlice());
		int globalLimit = Math.max(1, config.globalWideScanBlocksPerTick());
		BudgetState state = getState(villager);
		refreshWindows(state, villager.method_37908().method_8510());
		// The grant can be 0 when other callers used up the tick's allowance. For example, with
		// limit 256, 224 already used and slice 64, the grant is 32; every later call returns 0
		// until the tick changes.
		int available = Math.max(0, globalLimit - state.blocksInspectedThisTick);
		int granted = Math.min(requested, available);
		state.blocksInspectedThisTick += granted;
		return granted;
	}

	private static BudgetState getState(class_1646 villager) {
		return WORLD_BUDGETS.computeIfAbsent(villager.method_37908(), ignored -> new BudgetState());
	}

	private static void refreshWindows(BudgetState state, long worldTick) {
		if (worldTick != state.currentTick) {
			state.currentTick = worldTick;
			state.scansThisTick = 0;
			state.blocksInspectedThisTick = 0;
		}
		// The window covers 20 ticks: started at 100, it holds through 119 and resets at 120. A
		// tick earlier than the start also restarts it.
		if (state.currentSecondStartTick == Long.MIN_VALUE
				|| worldTick - state.currentSecondStartTick >= 20L
				|| worldTick < state.currentSecondStartTick) {
			state.currentSecondStartTick = worldTick;
			state.scansThisSecond = 0;
		}
	}

	private static final class BudgetState {
		private long currentTick = Long.MIN_VALUE;
		private long currentSecondStartTick = Long.MIN_VALUE;
		private int scansThisTick;
		private int scansThisSecond;
		private int blocksInspectedThisTick;
	}
}
