/*
 * Limits pathfinding checks and optional work for villagers at two levels. Each instance counts
 * its villager's path checks in a 20-tick window measured by age (field_6012). Static per-world
 * counters cap both kinds of work per tick and per 20 world ticks. Marking panic switches the path
 * budget to the recent-panic value and blocks optional work for 60 ticks. The instance also caches
 * reachability answers per position with short expiries. Per-villager checks run before shared
 * ones, so a locally refused request never spends a shared slot.
 */
package com.talvito.villagerai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class VillagerPerformanceGovernor {
	private static final int PATH_WINDOW_TICKS = 20;
	private static final int REACHABLE_CACHE_TICKS = 30;
	private static final int UNREACHABLE_CACHE_TICKS = 20;
	private static final int RECENT_PANIC_WORK_COOLDOWN_TICKS = 60;
	private static final int SUMMARY_INTERVAL_TICKS = 100;
	/**
	 * Shared counters, one per world key, released with the key under WeakHashMap rules.
	 */
	private static final Map<class_1937, SharedBudgetState> WORLD_BUDGETS = new WeakHashMap<>();

	/**
	 * Per-villager cache. Entries expire by age, and the whole map is cleared once it holds more
	 * than 64 entries.
	 */
	private final Map<class_2338, ReachabilityCacheEntry> reachabilityCache = new HashMap<>();
	private int pathWindowStartAge = Integer.MIN_VALUE;
	private int pathChecksUsed;
	private int skippedPathChecks;
	/**
	 * Age before which the villager counts as recently panicked. It starts at 0, so no panic
	 * applies until markPanicActivity is called.
	 */
	private int recentPanicUntilAge;
	private int lastSummaryAge = Integer.MIN_VALUE;

	public void tick(class_1646 villager) {
		int age = villager.field_6012;
		// Restarts the per-villager path window on first use, after 20 ticks of age, and whenever
		// age falls below the window start.
		if (this.pathWindowStartAge == Integer.MIN_VALUE || age - this.pathWindowStartAge >= PATH_WINDOW_TICKS || age < this.pathWindowStartAge) {
			this.pathWindowStartAge = age;
			this.pathChecksUsed = 0;
			this.skippedPathChecks = 0;
		}

		// Expired entries are swept only on ages divisible by 40, so the full scan runs rarely.
		// getCachedReachability also drops stale entries when it reads them.
		if (!this.reachabilityCache.isEmpty() && age % 40 == 0) {
			this.reachabilityCache.entrySet().removeIf(entry -> entry.getValue().expiresAtAge() <= age);
		}

		// The summary is throttled to at most one per 100 ticks of age.
		if (VillagerDiagnostics.shouldLogPerformanceSummary()
				&& (this.lastSummaryAge == Integer.MIN_VALUE || age - this.lastSummaryAge >= SUMMARY_INTERVAL_TICKS)) {
			this.lastSummaryAge = age;
			VillagerDiagnostics.performanceSummary(
					villager,
					"Performance governor: pathChecks=" + this.pathChecksUsed + "/" + getPathBudget(villager)
							+ " skipped=" + this.skippedPathChecks
							+ " recentPanic=" + isRecentPanic(villager)
							+ " cache=" + this.reachabilityCache.size()
			);
		}
	}

	public void markPanicActivity(class_1646 villager) {
		// max keeps the later deadline. Marked at age 200, the panic lasts until 260; a second
		// mark at 210 extends it to 270, and a mark can never shorten it.
		this.recentPanicUntilAge = Math.max(this.recentPanicUntilAge, villager.field_6012 + RECENT_PANIC_WORK_COOLDOWN_TICKS);
	}

	public boolean isRecentPanic(class_1646 villager) {
		return villager.field_6012 < this.recentPanicUntilAge;
	}

	public boolean shouldRunNonUrgentWork(class_1646 villager) {
		return !isRecentPanic(villager);
	}

	public boolean tryStartOptionalWork(class_1646 villager, String reason) {
		// The panic refusal comes before the shared budget, so a panicking villager uses no shared
		// slot.
		if (isRecentPanic(villager)) {
			return false;
		}
		return tryStartGlobalOptionalWork(villager, reason);
	}

	public boolean tryStartPathCheck(class_1646 villager, String reason) {
		// Calling tick first keeps the window current even when tick is not driven separately.
		tick(villager);
		int budget = getPathBudget(villager);
		if (this.pathChecksUsed >= budget) {
			this.skippedPathChecks++;
			// Only every eighth local skip is logged, to keep diagnostics sparse.
			if (VillagerDiagnostics.shouldLogPerformanceSummary() && this.skippedPathChecks % 8 == 0) {
				VillagerDiagnostics.performanceSummary(
						villager,
						"Skipped path checks due to budget: reason=" + reason + " skipped=" + this.skippedPathChecks + " budget=" + budget
				);
			}
			return false;
		}
		// A shared refusal also counts as a skip. The shared path logs its own message.
		if (!tryStartGlobalPathCheck(villager, reason)) {
			this.skippedPathChecks++;
			return false;
		}
		this.pathChecksUsed++;
		return true;
	}

	public boolean hasSkippedPathChecks() {
		return this.skippedPathChecks > 0;
	}

	public Optional<Boolean> getCachedReachability(class_1646 villager, class_2338 pos) {
		if (pos == null) {
			return Optional.empty();
		}
		ReachabilityCacheEntry entry = this.reachabilityCache.get(pos);
		if (entry == null) {
			return Optional.empty();
		}
		// Expiry is inclusive. An entry stored at age 100 as reachable answers through age 129 and
		// is removed at 130.
		if (entry.expiresAtAge() <= villager.field_6012) {
			this.reachabilityCache.remove(pos);
			return Optional.empty();
		}
		return Optional.of(entry.reachable());
	}

	public void rememberReachability(class_1646 villager, class_2338 pos, boolean reachable) {
		if (pos == null) {
			return;
		}
		// Reachable results live 30 ticks and unreachable ones 20, so an unreachable position is
		// checked again sooner.
		int ttl = reachable ? REACHABLE_CACHE_TICKS : UNREACHABLE_CACHE_TICKS;
		this.reachabilityCache.put(pos.method_10062(), new ReachabilityCacheEntry(reachable, villager.field_6012 + ttl));
		// Past 64 entries the entire cache is dropped rather than a single entry evicted. This
		// bounds its size at the cost of recomputing answers.
		if (this.reachabilityCache.size() > 64) {
			this.reachabilityCache.clear();
		}
	}

	private int getPathBudget(class_1646 villager) {
		VillagerAIConfig config = VillagerAIConfig.get();
		// The budget follows the current panic state, so it can change within a window.
		// pathChecksUsed is compared against whichever budget applies at that moment.
		return isRecentPanic(villager) ? config.recentPanicPathCheckBudget() : config.normalPathCheckBudget();
	}

	private static boolean tryStartGlobalPathCheck(class_1646 villager, String reason) {
		VillagerAIConfig config = VillagerAIConfig.get();
		int tickBudget = config.globalPathChecksPerTick();
		int secondBudget = config.globalPathChecksPerSecond();
		// Non-positive shared budgets mean unlimited, and nothing is counted.
		if (tickBudget <= 0 || secondBudget <= 0) {
			return true;
		}

		long worldTick = villager.method_37908().method_8510();
		SharedBudgetState state = getSharedState(villager);
		refreshGlobalPathWindows(state, worldTick);

		if (state.pathChecksThisTick >= tickBudget || state.pathChecksThisSecond >= secondBudget) {
			if (VillagerDiagnostics.shouldLogPerformanceSummary()) {
				VillagerDiagnostics.performanceSummary(
						villager,
						"Skipped path check due to shared budget: reason=" + reason
								+ " tick=" + state.pathChecksThisTick + "/" + tickBudget
								+ " second=" + state.pathChecksThisSecond + "/" + secondBudget
				);
			}
			return false;
		}

		state.pathChecksThisTick++;
		state.pathChecksThisSecond++;
		return true;
	}

	private static void refreshGlobalPathWindows(SharedBudgetState state, long worldTick) {
		if (worldTick != state.pathWindowTick) {
			state.pathWindowTick = worldTick;
			state.pathChecksThisTick = 0;
		}
		// The 20-tick window reuses PATH_WINDOW_TICKS but is measured in worldTick, separate from
		// each villager's age-based window.
		if (state.pathSecondStartTick == Long.MIN_VALUE
				|| worldTick - state.pathSecondStartTick >= PATH_WINDOW_TICKS
				|| worldTick < state.pathSecondStartTick) {
			state.pathSecondStartTick = worldTick;
			state.pathChecksThisSecond = 0;
		}
	}

	private static boolean tryStartGlobalOptionalWork(class_1646 villager, String reason) {
		VillagerAIConfig config = VillagerAIConfig.get();
		int tickBudget = config.globalOptionalWorkPerTick();
		int secondBudget = config.globalOptionalWorkPerSecond();
		if (tickBudget <= 0 || secondBudget <= 0) {
			return true;
		}

		long worldTick = villager.method_37908().method_8510();
		SharedBudgetState state = getSharedState(villager);
		refreshGlobalOptionalWorkWindows(state, worldTick);

		if (state.optionalWorkThisTick >= tickBudget || state.optionalWorkThisSecond >= secondBudget) {
			if (VillagerDiagnostics.shouldLogPerformanceSummary()) {
				VillagerDiagnostics.performanceSummary(
						villager,
						"Skipped optional work due to shared budget: reason=" + reason
								+ " tick=" + state.optionalWorkThisTick + "/" + tickBudget
								+ " second=" + state.optionalWorkThisSecond + "/" + secondBudget
				);
			}
			return false;
		}

		state.optionalWorkThisTick++;
		state.optionalWorkThisSecond++;
		return true;
	}

	/**
	 * Same windowing as the path counters but on separate fields, so path checks and optional work
	 * never compete for the same slots.
	 */
	private static void refreshGlobalOptionalWorkWindows(SharedBudgetState state, long worldTick) {
		if (worldTick != state.optionalWorkTick) {
			state.optionalWorkTick = worldTick;
			state.optionalWorkThisTick = 0;
		}
		if (state.optionalWorkSecondStartTick == Long.MIN_VALUE
				|| worldTick - state.optionalWorkSecondStartTick >= PATH_WINDOW_TICKS
				|| worldTick < state.optionalWorkSecondStartTick) {
			state.optionalWorkSecondStartTick = worldTick;
			state.optionalWorkThisSecond = 0;
		}
	}

	private static SharedBudgetState getSharedState(class_1646 villager) {
		return WORLD_BUDGETS.computeIfAbsent(villager.method_37908(), ignored -> new SharedBudgetState());
	}

	/**
	 * expiresAtAge is compared against the villager's field_6012 value.
	 */
	private record ReachabilityCacheEntry(boolean reachable, int expiresAtAge) {
	}

	private static final class SharedBudgetState {
		private long pathWindowTick = Long.MIN_VALUE;
		private long pathSecondStartTick = Long.MIN_VALUE;
		private int pathChecksThisTick;
		private int pathChecksThisSecond;
		private long optionalWorkTick = Long.MIN_VALUE;
		private long optionalWorkSecondStartTick = Long.MIN_VALUE;
		private int optionalWorkThisTick;
		private int optionalWorkThisSecond;
	}
}
