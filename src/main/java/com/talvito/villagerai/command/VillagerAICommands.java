/*
 * Registers a /villagerai command tree through the Fabric command callback and answers it with
 * chat feedback. register() hooks the callback, and the private overload builds the literals:
 * status is open to any source, while debug nearest is gated by source.method_9259(2). Both
 * handlers gather villagers through nearbyVillagers around the source position and report through
 * feedback. debugNearest also reads brain memories via memory, the task data exposed when the
 * entity implements VillagerAITaskDataProvider, and any active request from VillagerAIMovementApi.
 */
package com.talvito.villagerai.command;

import com.mojang.brigadier.CommandDispatcher;
import com.talvito.villagerai.api.MovementRequest;
import com.talvito.villagerai.api.MovementRequestResult;
import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerAIConfig;
import com.talvito.villagerai.util.VillagerAITaskDataProvider;
import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

/**
 * Operator commands for inspecting nearby villagers and their navigation state.
 */
public final class VillagerAICommands {
	/**
	 * Both radii go to nearbyVillagers, which doubles them into the three box sizes built around
	 * the source position, so the search area is a box, not a sphere.
	 */
	private static final double STATUS_RADIUS = 128.0;
	private static final double NEAREST_RADIUS = 48.0;

	private VillagerAICommands() {
	}

	public static void register() {
		// The lambda ignores registry access and environment, so the same tree is registered every
		// time the callback fires.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
	}

	private static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("villagerai")
				.then(class_2170.method_9247("status").executes(context -> status(context.getSource())))
				.then(class_2170.method_9247("debug")
						.requires(source -> source.method_9259(2))
						.then(class_2170.method_9247("nearest").executes(context -> debugNearest(context.getSource())))));
	}

	/**
	 * Returns the number of villagers found, which becomes the command result; it is zero when
	 * none are nearby.
	 */
	private static int status(class_2168 source) {
		VillagerAIConfig config = VillagerAIConfig.get();
		List<class_1646> villagers = nearbyVillagers(source, STATUS_RADIUS);
		// A villager counts as moving only when method_5942() is non-null and its method_6357() is
		// false; brainSummary uses the same test to print active or idle.
		long moving = villagers.stream()
				.filter(villager -> villager.method_5942() != null && !villager.method_5942().method_6357())
				.count();
		long externalRequests = villagers.stream().filter(VillagerAIMovementApi::hasActiveRequest).count();

		feedback(source, "Villager AI: " + config.performanceSummary());
		feedback(source, "Diagnostics: enabled=" + config.enableDiagnostics()
				+ ", importantLogs=" + config.logImportantEvents()
				+ ", gameplayWarnings=" + config.logGameplayWarnings());
		feedback(source, "Nearby loaded villagers within " + (int)STATUS_RADIUS
				+ " blocks: " + villagers.size()
				+ ", moving=" + moving
				+ ", externalRequests=" + externalRequests);
		return villagers.size();
	}

	private static int debugNearest(class_2168 source) {
		List<class_1646> villagers = nearbyVillagers(source, NEAREST_RADIUS);
		// Picks the villager with the smallest method_1025 value between its method_19538() and
		// the source position.
		Optional<class_1646> nearest = villagers.stream()
				.min(Comparator.comparingDouble(villager -> villager.method_19538().method_1025(source.method_9222())));
		if (nearest.isEmpty()) {
			feedback(source, "No loaded villager found within " + (int)NEAREST_RADIUS + " blocks.");
			return 0;
		}

		class_1646 villager = nearest.get();
		feedback(source, "Nearest villager: " + VillagerDiagnostics.label(villager));
		feedback(source, "Brain: " + brainSummary(villager));
		// Task data is reachable only when the entity implements VillagerAITaskDataProvider;
		// otherwise the anchor, relocation and route lines are replaced by a single notice.
		if (villager instanceof VillagerAITaskDataProvider provider) {
			TaskData taskData = provider.getVillagerAI$taskData();
			feedback(source, "Saved anchors: HOME=" + VillagerDiagnostics.describeBlock(taskData.getBedPos())
					+ " JOB_SITE=" + VillagerDiagnostics.describeBlock(taskData.getWorkplacePos())
					+ " MEETING_POINT=" + VillagerDiagnostics.describeBlock(taskData.getMeetingPointPos()));
			feedback(source, "Relocation: " + taskData.getRelocationDebugSummary());
			feedback(source, "Route: " + taskData.getRouteIntelligenceDebugSummary());
		} else {
			feedback(source, "Saved anchors: unavailable; villager task-data provider is not attached.");
		}

		Optional<MovementRequest> request = VillagerAIMovementApi.getActiveRequest(villager);
		MovementRequestResult status = VillagerAIMovementApi.getActiveRequestStatus(villager);
		// The request fields print as "none" when no request is active, but status.reason() is
		// printed either way.
		feedback(source, "External request: " + request.map(value ->
				value.requesterModId() + " " + value.targetType() + " target=" + value.targetPos())
				.orElse("none") + " status=" + status.reason());
		return 1;
	}

	private static List<class_1646> nearbyVillagers(class_2168 source, double radius) {
		class_243 center = source.method_9222();
		class_238 box = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
		return source.method_9225().method_8390(class_1646.class, box, class_1309::method_5805);
	}

	private static String brainSummary(class_1646 villager) {
		class_4095<class_1646> brain = villager.method_18868();
		return "HOME=" + describeGlobal(memory(brain, class_4140.field_18438))
				+ " JOB_SITE=" + describeGlobal(memory(brain, class_4140.field_18439))
				+ " MEETING_POINT=" + describeGlobal(memory(brain, class_4140.field_18440))
				+ " WALK_TARGET=" + describeWalkTarget(memory(brain, class_4140.field_18445))
				+ " CANT_REACH=" + memory(brain, class_4140.field_19293).map(String::valueOf).orElse("none")
				+ " path=" + (villager.method_5942() != null && !villager.method_5942().method_6357() ? "active" : "idle");
	}

	private static String describeGlobal(Optional<class_4208> globalPos) {
		return globalPos.map(value -> VillagerDiagnostics.describeBlock(value.comp_2208())).orElse("none");
	}

	private static String describeWalkTarget(Optional<class_4142> walkTarget) {
		return walkTarget.map(value -> value.method_19094().method_18989())
				.map(VillagerDiagnostics::describeBlock)
				.orElse("none");
	}

	/**
	 * Turns a null Optional from method_46873 into Optional.empty(), so the describe helpers can
	 * map and orElse without a null check.
	 */
	private static <T> Optional<T> memory(class_4095<class_1646> brain, class_4140<T> type) {
		Optional<T> memory = brain.method_46873(type);
		return memory == null ? Optional.empty() : memory;
	}

	private static void feedback(class_2168 source, String message) {
		source.method_9226(() -> class_2561.method_43470(message), false);
	}
}
