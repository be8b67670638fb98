/*
 * Logs messages tagged with an entity's name, shortened UUID and block position, with each level
 * gated by VillagerAIConfig switches read on every call. info, warn and debug drop a message that
 * the same entity repeats within a configured number of world ticks. Repeats are tracked in two
 * static maps keyed by UUID, level and the first 80 characters of the message; the performance and
 * panic summaries bypass this throttle. brainSnapshot builds a one-line dump of selected brain
 * memories, navigation state and TaskData summaries for use in such messages.
 */
package com.talvito.villagerai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4208;

public final class VillagerDiagnostics {
    private static final Map<String, Long> LAST_IMPORTANT_LOG_TICK = new HashMap<>();
    private static final Map<String, Long> LAST_DEBUG_LOG_TICK = new HashMap<>();

    private VillagerDiagnostics() {
    }

    public static void info(class_1297 entity, String message) {
        VillagerAIConfig config = VillagerAIConfig.get();
        // Either enableDiagnostics or logImportantEvents is enough to let info messages through;
        // warn uses logGameplayWarnings the same way.
        if (!config.enableDiagnostics() && !config.logImportantEvents()) {
            return;
        }
        if (shouldThrottleImportant(entity, message, "info")) {
            return;
        }
        Logger.info(label(entity) + " " + message);
    }

    public static void warn(class_1297 entity, String message) {
        VillagerAIConfig config = VillagerAIConfig.get();
        if (!config.enableDiagnostics() && !config.logGameplayWarnings()) {
            return;
        }
        if (shouldThrottleImportant(entity, message, "warn")) {
            return;
        }
        Logger.warn(label(entity) + " " + message);
    }

    public static void debug(class_1297 entity, String message) {
        // A debug message must pass three gates: shouldLogDebug here, the per-message throttle,
        // and the diagnostics check that Logger.debug repeats before choosing its level.
        if (shouldLogDebug(entity)) {
            if (shouldThrottleDebug(entity, message)) {
                return;
            }
            Logger.debug(label(entity) + " " + message);
        }
    }

    public static void performanceSummary(class_1297 entity, String message) {
        if (VillagerAIConfig.get().debugPerformanceSummary()) {
            Logger.info(label(entity) + " " + message);
        }
    }

    public static void panicSummary(class_1297 entity, String message) {
        if (VillagerAIConfig.get().debugPanicSummary()) {
            Logger.info(label(entity) + " " + message);
        }
    }

    public static boolean shouldLogPerformanceSummary() {
        return VillagerAIConfig.get().debugPerformanceSummary();
    }

    public static boolean shouldLogPanicSummary() {
        return VillagerAIConfig.get().debugPanicSummary();
    }

    public static boolean shouldLogDebug(class_1297 entity) {
        VillagerAIConfig config = VillagerAIConfig.get();
        if (!config.enableDiagnostics()) {
            return false;
        }
        if (config.debugAllVillagers()) {
            return true;
        }
        // Without debugAllVillagers, only entities for which method_16914 is true are debugged,
        // and only when debugNamedVillagers is on.
        return config.debugNamedVillagers() && entity.method_16914();
    }

    public static String label(class_1297 entity) {
        String name = entity.method_5477().getString();
        String uuid = entity.method_5845();
        // UUID strings of eight characters or fewer are kept whole; longer ones keep only their
        // first eight.
        String shortUuid = uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
        class_2338 pos = entity.method_24515();
        return "[" + name + "][uuid=" + shortUuid + "][pos=" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + "]";
    }

    private static boolean shouldThrottleImportant(class_1297 entity, String message, String level) {
        VillagerAIConfig config = VillagerAIConfig.get();
        // Entities with method_16914 true use the named throttle (60 ticks by default), others the
        // unnamed one (160); a value of zero or below turns throttling off.
        int throttleTicks = entity.method_16914()
            ? config.namedImportantLogThrottleTicks()
            : config.unnamedImportantLogThrottleTicks();
        if (throttleTicks <= 0) {
            return false;
        }

        long now = entity.method_37908().method_8510();
        String key = entity.method_5845() + ":" + level + ":" + importantLogKey(message);
        Long last = LAST_IMPORTANT_LOG_TICK.get(key);
        // With a 60-tick throttle, a message logged at tick 100 is suppressed at tick 150 and
        // logged again at 160, which becomes the new reference tick. Suppressed calls do not
        // update the stored tick.
        if (last != null && now - last < throttleTicks) {
            return true;
        }

        LAST_IMPORTANT_LOG_TICK.put(key, now);
        // Past 512 keys the whole map is cleared rather than old entries being evicted, so right
        // after a clear any message can log again at once.
        if (LAST_IMPORTANT_LOG_TICK.size() > 512) {
            LAST_IMPORTANT_LOG_TICK.clear();
        }
        return false;
    }

    private static boolean shouldThrottleDebug(class_1297 entity, String message) {
        int throttleTicks = VillagerAIConfig.get().debugThrottleTicks();
        if (throttleTicks <= 0) {
            return false;
        }
        long now = entity.method_37908().method_8510();
        String key = entity.method_5845() + ":debug:" + importantLogKey(message);
        Long last = LAST_DEBUG_LOG_TICK.get(key);
        if (last != null && now - last < throttleTicks) {
            return true;
        }
        LAST_DEBUG_LOG_TICK.put(key, now);
        // Same policy as the important-log map but with its own 1024-key limit, so debug traffic
        // never resets the info and warn throttles.
        if (LAST_DEBUG_LOG_TICK.size() > 1024) {
            LAST_DEBUG_LOG_TICK.clear();
        }
        return false;
    }

    private static String importantLogKey(String message) {
        // Only the first 80 characters form the key, so two messages that differ only after that
        // point throttle each other. Messages that embed changing numbers early on get separate
        // keys.
        int limit = Math.min(80, message.length());
        return message.substring(0, limit);
    }

    public static String brainSnapshot(class_1646 villager, TaskData taskData, String reason) {
        class_4095<class_1646> brain = villager.method_18868();
        String home = describeGlobal(getMemory(brain, class_4140.field_18438));
        String job = describeGlobal(getMemory(brain, class_4140.field_18439));
        String meeting = describeGlobal(getMemory(brain, class_4140.field_18440));
        String potentialJob = describeGlobal(getMemory(brain, class_4140.field_25160));
        String nearestBed = describeBlock(getMemory(brain, class_4140.field_19007));
        String walkTarget = getMemory(brain, class_4140.field_18445)
            .map(target -> describeBlock(target.method_19094().method_18989()))
            .orElse("none");
        String cantReach = getMemory(brain, class_4140.field_19293)
            .map(String::valueOf)
            .orElse("none");
        // The path is reported as active only when both the navigation object and its current path
        // are non-null.
        String path = villager.method_5942() != null && villager.method_5942().method_6345() != null
            ? "active"
            : "none";

        // taskData must not be null, since both summaries are read from it unconditionally.
        return reason
            + " | HOME=" + home
            + " JOB_SITE=" + job
            + " MEETING_POINT=" + meeting
            + " POTENTIAL_JOB_SITE=" + potentialJob
            + " NEAREST_BED=" + nearestBed
            + " WALK_TARGET=" + walkTarget
            + " CANT_REACH=" + cantReach
            + " path=" + path
            + " relocation=" + taskData.getRelocationDebugSummary()
            + " " + taskData.getRouteIntelligenceDebugSummary();
    }

    public static String describeBlock(class_2338 pos) {
        if (pos == null) {
            return "none";
        }
        return "(" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + ")";
    }

    private static String describeBlock(Optional<class_2338> pos) {
        return pos.map(VillagerDiagnostics::describeBlock).orElse("none");
    }

    private static String describeGlobal(Optional<class_4208> pos) {
        return pos.map(globalPos -> describeBlock(globalPos.comp_2208())).orElse("none");
    }

    private static <T> Optional<T> getMemory(class_4095<class_1646> brain, class_4140<T> type) {
        // A null result from the brain is treated like an absent memory, so the describe helpers
        // can always map over an Optional.
        Optional<T> memory = brain.method_46873(type);
        return memory == null ? Optional.empty() : memory;
    }
}
