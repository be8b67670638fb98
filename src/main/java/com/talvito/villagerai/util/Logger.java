/*
 * Writes prefixed messages to one SLF4J logger named villageraimod and swallows any exception a
 * log call raises; debug output is also gated by the current VillagerAIConfig.
 */
package com.talvito.villagerai.util;

import org.slf4j.LoggerFactory;

/**
 * Simple logger that prefixes messages with [VillagerAI] and never throws.
 */
public class Logger {
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("villageraimod");

    public static void info(String message) {
        try {
            LOGGER.info("[VillagerAI] " + message);
        } catch (Exception e) {}
    }

    public static void warn(String message) {
        try {
            LOGGER.warn("[VillagerAI] " + message);
        } catch (Exception e) {}
    }

    public static void error(String message) {
        try {
            LOGGER.error("[VillagerAI] " + message);
        } catch (Exception e) {}
    }

    public static void debug(String message) {
        try {
            // The config is read on every call, so a later VillagerAIConfig.load takes effect at
            // once. With diagnostics off nothing is logged, and showDebugAsInfo sends the message
            // at info level with a DEBUG tag so it appears even where the logger's debug level is
            // disabled.
            VillagerAIConfig config = VillagerAIConfig.get();
            if (!config.enableDiagnostics()) {
                return;
            }
            if (config.showDebugAsInfo()) {
                LOGGER.info("[VillagerAI][DEBUG] " + message);
            } else {
                LOGGER.debug("[VillagerAI] " + message);
            }
        } catch (Exception e) {}
    }
}
