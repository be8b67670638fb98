/*
 * Runs the villagerai status and debug nearest commands on a test server console and checks the
 * lines they print. Each test builds its own server. runCommand takes the command text, a
 * permission level and a line consumer, and returns a result count. The tests compare that count
 * with the number of lines printed, or with 0 for a refusal.
 */
package com.talvito.villagerai.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;
import com.talvito.villagerai.util.VillagerAITaskDataProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.server.ExampleVillage;
import net.minecraft.server.StandinServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2 and J3: the two commands typed on the stand-in server's console over the example village. */
class VillagerAICommandsTest {
    @BeforeAll
    static void load() {
        TestVillage.loadMod();
    }

    @Test
    void statusCountsVillagersAndMovingOnes() {
        StandinServer server = new StandinServer(ExampleVillage.build());
        class_1646 walker = (class_1646)server.getWorld().getEntities().get(0);
        // Setting a walk target on the first entity makes it the one villager counted as moving.
        walker.method_18868().method_18878(class_4140.field_18445, new class_4142(new class_2338(0, 1, 8), 0.5F, 1));
        server.tick();

        List<String> out = new ArrayList<>();
        // Status returns 3, one for each line it prints.
        assertEquals(3, server.runCommand("villagerai status", 0, out::add));
        assertTrue(out.get(0).startsWith("Villager AI: mode=balanced, pathTick=2, pathSecond=30"), out.get(0));
        assertTrue(out.get(1).startsWith("Diagnostics: enabled=false, importantLogs=false"), out.get(1));
        // Three villagers lie within 128 blocks, only the one with a walk target is moving, and no
        // API requests are stored.
        assertEquals("Nearby loaded villagers within 128 blocks: 3, moving=1, externalRequests=0", out.get(2));
    }

    @Test
    void debugNearestReportsBrainAndSavedAnchors() {
        StandinServer server = new StandinServer(ExampleVillage.build());
        class_1646 villager = (class_1646)server.getWorld().getEntities().get(1);
        assertTrue(villager instanceof VillagerAITaskDataProvider);
        // 130 server ticks pass before the command, after which the saved anchors in the debug
        // output equal the brain's positions.
        for (int i = 0; i < 130; i++) {
            server.tick();
        }

        List<String> out = new ArrayList<>();
        // Run at level 4; the command returns 1 on success.
        assertEquals(1, server.runCommand("villagerai debug nearest", 4, out::add));
        String joined = String.join("\n", out);
        assertTrue(out.get(0).startsWith("Nearest villager: ["), joined);
        assertTrue(joined.contains("Brain: HOME=(-1,1,-11) JOB_SITE=(1,1,-6) MEETING_POINT=(0,1,2)"), joined);
        assertTrue(joined.contains("Saved anchors: HOME=(-1,1,-11) JOB_SITE=(1,1,-6) MEETING_POINT=(0,1,2)"), joined);
        assertTrue(joined.contains("\nRelocation: "), joined);
        assertTrue(joined.contains("\nRoute: "), joined);
        // The last line reports the external request, none here because no mod submitted one.
        assertTrue(joined.endsWith("External request: none status=no active request"), joined);
    }

    @Test
    void debugNearestNeedsLevelTwoAndAVillagerInRange() {
        // An empty world, so the command can only report that no villager is near.
        StandinServer server = new StandinServer(TestVillage.flatWorld(8));
        List<String> out = new ArrayList<>();
        // With enough permission the search runs and returns 0, because nothing lies within 48
        // blocks.
        assertEquals(0, server.runCommand("villagerai debug nearest", 4, out::add));
        assertEquals(List.of("No loaded villager found within 48 blocks."), out);

        out.clear();
        assertEquals(0, server.runCommand("villagerai debug nearest", 0, out::add));
        assertFalse(out.isEmpty());
        // At level 0 the reply is a different message, so the permission check fails before any
        // villager search.
        assertFalse(out.get(0).startsWith("No loaded villager"), out.get(0));
    }
}
