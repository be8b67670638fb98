/*
 * Checks when VillagerDiagnostics' info, warn and debug calls reach the log and how repeats are
 * throttled. Switches are JVM system properties prefixed "villageraimod." that
 * VillagerAIConfig.load reads. The switches helper clears all seven keys in SWITCHES before
 * applying new pairs, and clearSwitches does the same after each test so no setting leaks into
 * later tests. Output is measured with TestVillage.count, and throttle time passes by ticking
 * worlds whose villagers are mostly never spawned.
 */
package com.talvito.villagerai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;

import net.minecraft.class_1408;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J15: diagnostics lines pass only when their switches allow, and repeats from one villager are throttled. */
class VillagerDiagnosticsTest {
    /**
     * Every key a test here may set. Each is cleared before new values are applied and again after
     * the test, so a case never inherits an earlier case's value.
     */
    private static final String[] SWITCHES = {"enableDiagnostics", "logImportantEvents", "logGameplayWarnings",
            "debugAllVillagers", "debugNamedVillagers", "showDebugAsInfo", "debugThrottleTicks"};

    @BeforeEach
    void load() {
        // Runs before every test; the tests then apply their own settings through switches, which
        // reloads the config.
        TestVillage.loadMod();
    }

    @AfterEach
    void clearSwitches() {
        for (String key : SWITCHES) {
            System.clearProperty("villageraimod." + key);
        }
        // Reloading after clearing makes the config read the cleared properties instead of keeping
        // the last test's values.
        VillagerAIConfig.load();
    }

    private static void switches(String... keyValues) {
        for (String key : SWITCHES) {
            System.clearProperty("villageraimod." + key);
        }
        // Arguments are key, value pairs. The i + 1 < length bound ignores a trailing key with no
        // value, so ("a","true","b") sets only a, and an empty array sets nothing.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            System.setProperty("villageraimod." + keyValues[i], keyValues[i + 1]);
        }
        VillagerAIConfig.load();
    }

    /** A villager that is not spawned, so world ticks only advance the clock the throttle reads. */
    private static class_1646 unticked(class_3218 world, String name) {
        // Built with new and never spawned, so world ticks move the clock without running this
        // villager.
        class_1646 v = new class_1646(world, class_3852.field_17056);
        v.setPosition(2.5, 1, 3.5);
        v.setCustomName(name);
        return v;
    }

    private static void stopThreeTimes(class_1408 navigation) {
        // Three stops in a row match the "(3)" threshold in the expected warning text.
        for (int i = 0; i < 3; i++) {
            navigation.method_6340();
        }
    }

    @Test
    void repeatedWarningFromOneVillagerIsThrottledAndDebugStaysOff() {
        switches("enableDiagnostics", "true");
        class_3218 world = TestVillage.flatWorld(8);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        class_1408 navigation = villager.method_5942();
        // The expected line includes the first 8 characters of this villager's UUID string and its
        // block position, so only this villager's warning is counted.
        String line = "[villager][uuid=" + villager.method_5845().substring(0, 8) + "][pos=0,1,0] "
                + "PATH FAILURE THRESHOLD REACHED (3)";

        stopThreeTimes(navigation);
        assertEquals(1, TestVillage.count(line));
        // A new path to (5,1,0) is started before the second batch of three stops. The warning it
        // produces comes right after the first one and falls inside the throttle window.
        navigation.method_6334(navigation.method_6348(new class_2338(5, 1, 0), 1), 0.5);
        stopThreeTimes(navigation);
        assertEquals(1, TestVillage.count(line), "the same warning within 160 ticks is dropped");
        assertEquals(0, TestVillage.count("Path stopped - Failure count"), "debug lines need debugAllVillagers");

        // After 160 ticks the same warning may appear again, so the count rises to 2.
        TestVillage.tick(world, 160);
        navigation.method_6334(navigation.method_6348(new class_2338(5, 1, 0), 1), 0.5);
        stopThreeTimes(navigation);
        assertEquals(2, TestVillage.count(line));
    }

    @Test
    void eachLevelPassesOnlyWithItsSwitches() {
        class_3218 world = TestVillage.flatWorld(4);
        // Each expected string has four digits: counts for info, warn, unnamed debug and debug
        // from the villager named Bob, in that order. For example, "1101" means info, warn and
        // named debug pass while unnamed debug is filtered.
        String[][] cases = {
                // switches, then expected info/warn/debug(unnamed)/debug(named) counts
                {"", "0000"},
                {"logImportantEvents=true", "1000"},
                {"logGameplayWarnings=true", "0100"},
                {"debugAllVillagers=true,debugNamedVillagers=true,showDebugAsInfo=true", "0000"},
                {"enableDiagnostics=true,showDebugAsInfo=true", "1100"},
                {"enableDiagnostics=true,debugNamedVillagers=true,showDebugAsInfo=true", "1101"},
                {"enableDiagnostics=true,debugAllVillagers=true,showDebugAsInfo=true", "1111"},
                {"enableDiagnostics=true,debugAllVillagers=true", "1100"}, // debug at slf4j DEBUG level, filtered
        };
        for (int i = 0; i < cases.length; i++) {
            // Splitting on ',' or '=' turns "a=true,b=true" into alternating keys and values for
            // switches. The empty case passes no pairs, so every switch stays cleared.
            String[] pairs = cases[i][0].isEmpty() ? new String[0] : cases[i][0].split("[,=]");
            switches(pairs);
            class_1646 unnamed = unticked(world, null);
            class_1646 named = unticked(world, "Bob");
            // Each message carries the case index i, so no case can be throttled by an identical
            // line from an earlier case.
            VillagerDiagnostics.info(unnamed, "info case " + i);
            VillagerDiagnostics.warn(unnamed, "warn case " + i);
            VillagerDiagnostics.debug(unnamed, "debug unnamed case " + i);
            VillagerDiagnostics.debug(named, "debug named case " + i);
            String got = "" + TestVillage.count("info case " + i) + TestVillage.count("warn case " + i)
                    + TestVillage.count("debug unnamed case " + i) + TestVillage.count("debug named case " + i);
            assertEquals(cases[i][1], got, "switches: " + cases[i][0]);
        }
        // A named villager's debug line, shown at info level, begins "[VillagerAI][DEBUG]"
        // followed by the custom name in brackets before the uuid tag.
        assertTrue(TestVillage.log().contains("[VillagerAI][DEBUG] [Bob][uuid="));
    }

    @Test
    void throttleWindowsByLevelNameAndMessagePrefix() {
        switches("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true");
        class_3218 world = TestVillage.flatWorld(4);
        class_1646 plain = unticked(world, null);
        class_1646 other = unticked(world, null);
        class_1646 bob = unticked(world, "Bob");
        // An 80-character prefix makes two messages differ only after the part the throttle key
        // uses.
        String prefix = "x".repeat(80);

        VillagerDiagnostics.info(plain, prefix + " first");
        VillagerDiagnostics.info(plain, prefix + " second"); // same first 80 characters: same key
        VillagerDiagnostics.warn(plain, prefix + " first"); // other level: own key
        VillagerDiagnostics.info(other, prefix + " first"); // other villager: own key
        VillagerDiagnostics.info(bob, "named line");
        VillagerDiagnostics.debug(plain, "debug line");
        // Three "first" lines pass: the warn from plain and the info from other each have their
        // own key. The "second" info shares plain's info key and is dropped.
        assertEquals(3, TestVillage.count(prefix + " first"));
        assertEquals(0, TestVillage.count(prefix + " second"));

        // Debug window: the same line is still blocked 19 ticks after the first, and passes at 20.
        TestVillage.tick(world, 19);
        VillagerDiagnostics.debug(plain, "debug line");
        assertEquals(1, TestVillage.count("debug line"));
        TestVillage.tick(world, 1);
        VillagerDiagnostics.debug(plain, "debug line");
        assertEquals(2, TestVillage.count("debug line"));

        // The named line was first logged 19 + 1 + 39 = 59 ticks ago, so it is still blocked; one
        // more tick reaches 60 and lets it through. At that same point, plain's "second" is still
        // blocked.
        TestVillage.tick(world, 39);
        VillagerDiagnostics.info(bob, "named line");
        assertEquals(1, TestVillage.count("named line"));
        TestVillage.tick(world, 1);
        VillagerDiagnostics.info(bob, "named line");
        VillagerDiagnostics.info(plain, prefix + " second");
        assertEquals(2, TestVillage.count("named line"), "named villagers: 60 ticks");
        assertEquals(0, TestVillage.count(prefix + " second"), "unnamed villagers: still inside 160 ticks");

        // Now 60 + 99 = 159 ticks since plain's first info, so the line is still dropped; at 160
        // it passes.
        TestVillage.tick(world, 99);
        VillagerDiagnostics.info(plain, prefix + " second");
        assertEquals(0, TestVillage.count(prefix + " second"));
        TestVillage.tick(world, 1);
        VillagerDiagnostics.info(plain, prefix + " second");
        assertEquals(1, TestVillage.count(prefix + " second"));

        // A non-positive debug throttle turns it off.
        switches("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true", "debugThrottleTicks", "0");
        // With debugThrottleTicks at 0, two identical debug calls in the same tick both print.
        VillagerDiagnostics.debug(plain, "unthrottled");
        VillagerDiagnostics.debug(plain, "unthrottled");
        assertEquals(2, TestVillage.count("unthrottled"));
    }
}
