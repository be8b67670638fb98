/*
 * Holds the mod's settings as an immutable snapshot built from a properties file, with JVM system
 * properties overriding file values. load reads villageraimod.properties in the Fabric config
 * directory, or creates it first, and replaces the shared instance that get returns; until load
 * runs, get returns a snapshot built from built-in defaults. Logging and diagnostic flags come
 * from explicit defaults. The work budgets default to the numbers of a PerformancePreset chosen by
 * performanceMode, so any budget key written to the file overrides its preset value.
 */
package com.talvito.villagerai.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class VillagerAIConfig {
    private static final String FILE_NAME = "villageraimod.properties";
    /**
     * Built eagerly from defaults so get never returns null, even for callers that run before
     * load.
     */
    private static VillagerAIConfig INSTANCE = defaults();

    private final String performanceMode;
    private final boolean enableDiagnostics;
    private final boolean logImportantEvents;
    private final boolean logGameplayWarnings;
    private final boolean showDebugAsInfo;
    private final boolean debugAllVillagers;
    private final boolean debugNamedVillagers;
    private final boolean debugPerformanceSummary;
    private final boolean debugPanicSummary;
    private final int debugThrottleTicks;
    private final int namedImportantLogThrottleTicks;
    private final int unnamedImportantLogThrottleTicks;

    private final int normalPathCheckBudget;
    private final int recentPanicPathCheckBudget;
    private final int globalPathChecksPerTick;
    private final int globalPathChecksPerSecond;
    private final int globalOptionalWorkPerTick;
    private final int globalOptionalWorkPerSecond;
    private final int wideScansPerTick;
    private final int wideScansPerSecond;
    private final int wideScanWarmupBaseTicks;
    private final int wideScanWarmupStaggerTicks;
    private final int wideScanBlocksPerSlice;
    private final int globalWideScanBlocksPerTick;

    private VillagerAIConfig(Properties properties) {
        // Lower-casing lets LIGHT or Light select the light preset. The stored mode keeps any
        // other text as given, so a mode of fast is reported as fast while BALANCED numbers apply.
        this.performanceMode = readString(properties, "performanceMode", "balanced").toLowerCase(Locale.ROOT);
        PerformancePreset preset = PerformancePreset.from(this.performanceMode);

        this.enableDiagnostics = readBoolean(properties, "enableDiagnostics", false);
        this.logImportantEvents = readBoolean(properties, "logImportantEvents", false);
        this.logGameplayWarnings = readBoolean(properties, "logGameplayWarnings", false);
        this.showDebugAsInfo = readBoolean(properties, "showDebugAsInfo", false);
        this.debugAllVillagers = readBoolean(properties, "debugAllVillagers", false);
        this.debugNamedVillagers = readBoolean(properties, "debugNamedVillagers", false);
        this.debugPerformanceSummary = readBoolean(properties, "debugPerformanceSummary", false);
        this.debugPanicSummary = readBoolean(properties, "debugPanicSummary", false);
        this.debugThrottleTicks = readInt(properties, "debugThrottleTicks", 20);
        this.namedImportantLogThrottleTicks = readInt(properties, "namedImportantLogThrottleTicks", 60);
        this.unnamedImportantLogThrottleTicks = readInt(properties, "unnamedImportantLogThrottleTicks", 160);

        // None of these budget keys is in defaultProperties or the generated file, so each takes
        // its preset value unless the file or a system property sets it. For example,
        // normalPathCheckBudget=5 gives 5 in every mode, while if absent it is 2, 3 or 6 for
        // light, balanced or aggressive.
        this.normalPathCheckBudget = readInt(properties, "normalPathCheckBudget", preset.normalPathCheckBudget);
        this.recentPanicPathCheckBudget = readInt(properties, "recentPanicPathCheckBudget", preset.recentPanicPathCheckBudget);
        this.globalPathChecksPerTick = readInt(properties, "globalPathChecksPerTick", preset.globalPathChecksPerTick);
        this.globalPathChecksPerSecond = readInt(properties, "globalPathChecksPerSecond", preset.globalPathChecksPerSecond);
        this.globalOptionalWorkPerTick = readInt(properties, "globalOptionalWorkPerTick", preset.globalOptionalWorkPerTick);
        this.globalOptionalWorkPerSecond = readInt(properties, "globalOptionalWorkPerSecond", preset.globalOptionalWorkPerSecond);
        this.wideScansPerTick = readInt(properties, "wideScansPerTick", preset.wideScansPerTick);
        this.wideScansPerSecond = readInt(properties, "wideScansPerSecond", preset.wideScansPerSecond);
        this.wideScanWarmupBaseTicks = readInt(properties, "wideScanWarmupBaseTicks", preset.wideScanWarmupBaseTicks);
        this.wideScanWarmupStaggerTicks = readInt(properties, "wideScanWarmupStaggerTicks", preset.wideScanWarmupStaggerTicks);
        this.wideScanBlocksPerSlice = readInt(properties, "wideScanBlocksPerSlice", preset.wideScanBlocksPerSlice);
        this.globalWideScanBlocksPerTick = readInt(properties, "globalWideScanBlocksPerTick", preset.globalWideScanBlocksPerTick);
    }

    public static VillagerAIConfig get() {
        return INSTANCE;
    }

    public static VillagerAIConfig load() {
        // The file is loaded on top of the defaults, so keys missing from the file keep their
        // default values.
        Properties properties = defaultProperties();
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        try {
            // A missing file is written out with the defaults and the in-memory defaults are used
            // directly, so the first run never reads back what it just wrote.
            if (Files.notExists(path)) {
                writeDefaultFile(path, properties);
            } else {
                try (Reader reader = Files.newBufferedReader(path)) {
                    properties.load(reader);
                }
            }
        } catch (IOException e) {
            Logger.error("Failed to load config " + path + "; using safe defaults. " + e.getMessage());
        }

        // Replacing the instance is the only change to shared state here. Objects already obtained
        // from get keep their old values, since each snapshot is immutable.
        INSTANCE = new VillagerAIConfig(properties);
        return INSTANCE;
    }

    public static VillagerAIConfig defaults() {
        return new VillagerAIConfig(defaultProperties());
    }

    public String performanceMode() {
        return this.performanceMode;
    }

    public boolean enableDiagnostics() {
        return this.enableDiagnostics;
    }

    public boolean logImportantEvents() {
        return this.logImportantEvents;
    }

    public boolean logGameplayWarnings() {
        return this.logGameplayWarnings;
    }

    public boolean showDebugAsInfo() {
        return this.showDebugAsInfo;
    }

    public boolean debugAllVillagers() {
        return this.debugAllVillagers;
    }

    public boolean debugNamedVillagers() {
        return this.debugNamedVillagers;
    }

    /**
     * Both summary switches also require enableDiagnostics, so setting
     * debugPerformanceSummary=true alone still returns false.
     */
    public boolean debugPerformanceSummary() {
        return this.enableDiagnostics && this.debugPerformanceSummary;
    }

    public boolean debugPanicSummary() {
        return this.enableDiagnostics && this.debugPanicSummary;
    }

    public int debugThrottleTicks() {
        return this.debugThrottleTicks;
    }

    public int namedImportantLogThrottleTicks() {
        return this.namedImportantLogThrottleTicks;
    }

    public int unnamedImportantLogThrottleTicks() {
        return this.unnamedImportantLogThrottleTicks;
    }

    public int normalPathCheckBudget() {
        return this.normalPathCheckBudget;
    }

    public int recentPanicPathCheckBudget() {
        return this.recentPanicPathCheckBudget;
    }

    public int globalPathChecksPerTick() {
        return this.globalPathChecksPerTick;
    }

    public int globalPathChecksPerSecond() {
        return this.globalPathChecksPerSecond;
    }

    public int globalOptionalWorkPerTick() {
        return this.globalOptionalWorkPerTick;
    }

    public int globalOptionalWorkPerSecond() {
        return this.globalOptionalWorkPerSecond;
    }

    public int wideScansPerTick() {
        return this.wideScansPerTick;
    }

    public int wideScansPerSecond() {
        return this.wideScansPerSecond;
    }

    public int wideScanWarmupBaseTicks() {
        return this.wideScanWarmupBaseTicks;
    }

    public int wideScanWarmupStaggerTicks() {
        return this.wideScanWarmupStaggerTicks;
    }

    public int wideScanBlocksPerSlice() {
        return this.wideScanBlocksPerSlice;
    }

    public int globalWideScanBlocksPerTick() {
        return this.globalWideScanBlocksPerTick;
    }

    /**
     * Produces one line of the effective global budgets for logging; normalPathCheckBudget,
     * recentPanicPathCheckBudget and the warm-up tick values are not included.
     */
    public String performanceSummary() {
        return "mode=" + this.performanceMode
            + ", pathTick=" + this.globalPathChecksPerTick
            + ", pathSecond=" + this.globalPathChecksPerSecond
            + ", optionalTick=" + this.globalOptionalWorkPerTick
            + ", optionalSecond=" + this.globalOptionalWorkPerSecond
            + ", wideScanTick=" + this.wideScansPerTick
            + ", wideScanSecond=" + this.wideScansPerSecond
            + ", scanSlice=" + this.wideScanBlocksPerSlice
            + ", scanBlocksTick=" + this.globalWideScanBlocksPerTick;
    }

    /**
     * Only the mode and the logging keys are listed, and this set is exactly what the generated
     * file contains; leaving the budget keys out is what lets the preset supply them.
     */
    private static Properties defaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("performanceMode", "balanced");
        properties.setProperty("enableDiagnostics", "false");
        properties.setProperty("logImportantEvents", "false");
        properties.setProperty("logGameplayWarnings", "false");
        properties.setProperty("showDebugAsInfo", "false");
        properties.setProperty("debugAllVillagers", "false");
        properties.setProperty("debugNamedVillagers", "false");
        properties.setProperty("debugPerformanceSummary", "false");
        properties.setProperty("debugPanicSummary", "false");
        properties.setProperty("debugThrottleTicks", "20");
        properties.setProperty("namedImportantLogThrottleTicks", "60");
        properties.setProperty("unnamedImportantLogThrottleTicks", "160");
        return properties;
    }

    private static void writeDefaultFile(Path path, Properties properties) throws IOException {
        // Creates the config directory first so a setup without one can still write the file.
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            writer.write("# Villager AI Mod configuration\n");
            writer.write("# performanceMode options: light, balanced, aggressive\n");
            writer.write("# light reduces server tick pressure the most. aggressive is closer to testing behavior.\n");
            writer.write("# Diagnostics are off by default for CurseForge/release use.\n\n");
            properties.store(writer, null);
        }
    }

    private static String readString(Properties properties, String key, String defaultValue) {
        // A system property named villageraimod plus the key, such as
        // villageraimod.performanceMode=light, wins over the file. If that property is set but
        // blank, the default is used and the file value is not consulted. Values are trimmed, and
        // null or blank values fall back to the default.
        String systemValue = System.getProperty("villageraimod." + key);
        String value = systemValue != null ? systemValue : properties.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    private static boolean readBoolean(Properties properties, String key, boolean defaultValue) {
        // Boolean.parseBoolean accepts only true, in any letter case, so yes or 1 read as false
        // rather than as the default.
        return Boolean.parseBoolean(readString(properties, key, String.valueOf(defaultValue)));
    }

    private static int readInt(Properties properties, String key, int defaultValue) {
        // Text that is not a plain integer, such as 3.5 or ten, falls back to the default.
        // Negative and zero values pass through unchanged, with no range check here.
        String value = readString(properties, key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Bundles the twelve budget defaults for each mode. Constructor arguments follow the field
     * order, so BALANCED means normalPathCheckBudget 3, recentPanicPathCheckBudget 1,
     * globalPathChecksPerTick 2, globalPathChecksPerSecond 30, and so on through
     * globalWideScanBlocksPerTick 1024.
     */
    private enum PerformancePreset {
        LIGHT(2, 1, 1, 16, 3, 40, 1, 4, 160, 160, 128, 512),
        BALANCED(3, 1, 2, 30, 4, 60, 1, 6, 100, 120, 256, 1024),
        AGGRESSIVE(6, 2, 3, 40, 8, 120, 3, 12, 100, 100, 512, 2048);

        private final int normalPathCheckBudget;
        private final int recentPanicPathCheckBudget;
        private final int globalPathChecksPerTick;
        private final int globalPathChecksPerSecond;
        private final int globalOptionalWorkPerTick;
        private final int globalOptionalWorkPerSecond;
        private final int wideScansPerTick;
        private final int wideScansPerSecond;
        private final int wideScanWarmupBaseTicks;
        private final int wideScanWarmupStaggerTicks;
        private final int wideScanBlocksPerSlice;
        private final int globalWideScanBlocksPerTick;

        PerformancePreset(
            int normalPathCheckBudget,
            int recentPanicPathCheckBudget,
            int globalPathChecksPerTick,
            int globalPathChecksPerSecond,
            int globalOptionalWorkPerTick,
            int globalOptionalWorkPerSecond,
            int wideScansPerTick,
            int wideScansPerSecond,
            int wideScanWarmupBaseTicks,
            int wideScanWarmupStaggerTicks,
            int wideScanBlocksPerSlice,
            int globalWideScanBlocksPerTick
        ) {
            this.normalPathCheckBudget = normalPathCheckBudget;
            this.recentPanicPathCheckBudget = recentPanicPathCheckBudget;
            this.globalPathChecksPerTick = globalPathChecksPerTick;
            this.globalPathChecksPerSecond = globalPathChecksPerSecond;
            this.globalOptionalWorkPerTick = globalOptionalWorkPerTick;
            this.globalOptionalWorkPerSecond = globalOptionalWorkPerSecond;
            this.wideScansPerTick = wideScansPerTick;
            this.wideScansPerSecond = wideScansPerSecond;
            this.wideScanWarmupBaseTicks = wideScanWarmupBaseTicks;
            this.wideScanWarmupStaggerTicks = wideScanWarmupStaggerTicks;
            this.wideScanBlocksPerSlice = wideScanBlocksPerSlice;
            this.globalWideScanBlocksPerTick = globalWideScanBlocksPerTick;
        }

        private static PerformancePreset from(String mode) {
            // Matching is exact on the already lower-cased mode, and every other value, including
            // balanced itself, resolves to BALANCED.
            return switch (mode) {
                case "light" -> LIGHT;
                case "aggressive" -> AGGRESSIVE;
                default -> BALANCED;
            };
        }
    }
}
