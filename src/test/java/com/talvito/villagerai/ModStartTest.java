/*
 * Loads the mod through the test harness and checks the configuration it produces. First it reads
 * the default properties file written into the config directory and the start-up log summary. Then
 * it reloads after rewriting that file or setting a JVM property. The first test shows the
 * precedence: a JVM property over the file, valid file values over preset budgets, and the preset
 * chosen by mode name. The second test shows an unknown mode name kept as given while its budgets
 * come from the balanced preset.
 */
package com.talvito.villagerai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;
import com.talvito.villagerai.util.VillagerAIConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J1: the main entrypoint writes the default config and logs its summary; presets and overrides. */
class ModStartTest {
    @AfterEach
    void clearOverrides() {
        // System properties are shared by the whole JVM, so without this reset the mode set in one
        // test would override the file in every later load.
        System.clearProperty("villageraimod.performanceMode");
    }

    @Test
    void startWritesDefaultConfigAndLogsSummary() throws IOException {
        TestVillage.loadMod();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("villageraimod.properties");
        Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            written.load(reader);
        }
        // The default file holds exactly twelve keys, so adding or removing a config key changes
        // this count.
        assertEquals(12, written.size());
        assertEquals("balanced", written.getProperty("performanceMode"));
        assertEquals("160", written.getProperty("unnamedImportantLogThrottleTicks"));
        assertTrue(TestVillage.log().contains(
                "VillagerAI Mod initialized. performance=balanced, diagnostics=false, commands=/villagerai status"));

        // The file decides the mode, case-insensitively; a non-integer budget falls back to the preset.
        Files.writeString(file, "performanceMode=Light\nglobalPathChecksPerTick=12.5\nwideScansPerSecond=9\n");
        VillagerAIConfig light = VillagerAIConfig.load();
        assertEquals("light", light.performanceMode());
        // 12.5 is not an integer, so the light preset's value of 1 is used in its place.
        assertEquals(1, light.globalPathChecksPerTick());
        // This key is not in the rewritten file at all, so the light preset's 16 stands.
        assertEquals(16, light.globalPathChecksPerSecond());
        // A valid integer from the file overrides the preset value.
        assertEquals(9, light.wideScansPerSecond());

        // A JVM property wins over the file.
        System.setProperty("villageraimod.performanceMode", "aggressive");
        // The file still says Light, yet the property switches the mode and every preset budget
        // the file does not validly set, giving 3 and 6 here.
        VillagerAIConfig aggressive = VillagerAIConfig.load();
        assertEquals("aggressive", aggressive.performanceMode());
        assertEquals(3, aggressive.globalPathChecksPerTick());
        assertEquals(6, aggressive.normalPathCheckBudget());
    }

    @Test
    void unknownModeFallsBackToBalancedBudgets() {
        TestVillage.loadMod();
        System.setProperty("villageraimod.performanceMode", "turbo");
        VillagerAIConfig config = VillagerAIConfig.load();
        // The unknown name is reported as given, not rewritten to balanced.
        assertEquals("turbo", config.performanceMode());
        // Both budgets equal the balanced preset, the same pathTick=2 the status command shows
        // under balanced.
        assertEquals(2, config.globalPathChecksPerTick());
        assertEquals(256, config.wideScanBlocksPerSlice());
    }
}
