/*
 * Tests that CrowdInfo counts close and nearby villagers against its thresholds, and that a severe
 * crowd defers an external movement request while a crowded one does not. It also tests
 * VillagerPerformanceGovernor: shared optional-work and path-check budgets, a per-villager
 * path-check budget, refusal after panic, and a summary log that only appears with its switch.
 * Switches are set through system properties followed by VillagerAIConfig.load(), and are cleared
 * after each test so one test's budget does not carry into the next.
 */
package com.talvito.villagerai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.api.MovementRequest;
import com.talvito.villagerai.api.MovementTargetType;
import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.testsupport.TestVillage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J13: crowd detection stretches the villager's work, shared budgets cap optional work and path checks. */
class CrowdAndBudgetTest {
    /**
     * The switches these tests change; clearSwitches() removes them after each test.
     */
    private static final String[] SWITCHES = {"globalOptionalWorkPerSecond", "debugPerformanceSummary"};

    @BeforeEach
    void load() {
        // Reloading the config and clearing the log give each test a fresh start.
        TestVillage.loadMod("enableDiagnostics", "true");
        VillagerAIConfig.load();
        TestVillage.clearLog();
    }

    @AfterEach
    void clearSwitches() {
        for (String key : SWITCHES) {
            System.clearProperty("villageraimod." + key);
        }
        // Reloading after clearing makes the removed switches stop taking effect.
        VillagerAIConfig.load();
    }

    private static void set(String key, String value) {
        System.setProperty("villageraimod." + key, value);
        // Reloading is what makes the new value take effect.
        VillagerAIConfig.load();
    }

    /** Day world with {@code n} villagers packed around (0,1,0) (all within 1.5 blocks of it). */
    private static List<class_1646> cluster(class_3218 world, int n) {
        world.setTimeOfDay(5000);
        List<class_1646> villagers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            class_1646 v = TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
            // i%3-1 and i/3%3-1 give a 3x3 grid of offsets -1..1, and i/9 shifts later layers by
            // 0.4. Example: i=10 gives (0.5, -0.1).
            v.setPosition(0.5 + (i % 3 - 1), 1, 0.5 + (i / 3 % 3 - 1) + (i / 9) * 0.4);
            villagers.add(v);
        }
        return villagers;
    }

    /** A villager placed in the world but not spawned, so world ticks only advance the clock. */
    private static class_1646 unticked(class_3218 world) {
        // Never spawned, so its age field changes only when a test edits it.
        class_1646 v = new class_1646(world, class_3852.field_17056);
        v.setPosition(0.5, 1, 0.5);
        return v;
    }

    @Test
    void severeCrowdDefersExternalRequest() {
        class_3218 world = TestVillage.flatWorld(12);
        class_1646 villager = cluster(world, 15).get(0);
        TestVillage.tick(world, 20); // every villager ran its first crowd check

        // The request is accepted at submit time; crowding is only applied when the villager next
        // ticks.
        assertTrue(VillagerAIMovementApi.submit(villager,
                MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, new class_2338(8, 1, 0), "t")).accepted());
        TestVillage.tick(world, 1);
        // 15 villagers means 14 others, all within about 1.2 blocks, which is a SEVERE crowd, so
        // no walk target is set.
        assertEquals("deferred_by_crowding", VillagerAIMovementApi.getActiveRequestStatus(villager).reason());
        assertTrue(villager.method_18868().method_46873(class_4140.field_18445).isEmpty());
    }

    @Test
    void crowdThresholdsCountOthersByDistance() {
        class_3218 world = TestVillage.flatWorld(12);
        class_1646 self = TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        // Five others at exactly 3.5 blocks: close, but one short of CROWDED.
        List<class_1646> close = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            close.add(TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0)));
            // cos and sin of i radians place each of the five on a 3.5-block circle around (0.5,
            // 0.5).
            close.get(i).setPosition(0.5 + 3.5 * Math.cos(i), 1, 0.5 + 3.5 * Math.sin(i));
        }
        class_1646 outside = TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        // At x=4.1 this villager is 3.6 blocks away: outside the close count but inside the wider
        // one, giving 5 close and 6 nearby.
        outside.setPosition(4.1, 1, 0.5);
        assertEquals(new CrowdInfo(CrowdInfo.CrowdState.NONE, 5, 6), CrowdInfo.detect(self));

        // At 3.4 blocks it becomes the sixth close villager, which is enough for CROWDED.
        outside.setPosition(3.9, 1, 0.5);
        assertEquals(CrowdInfo.CrowdState.CROWDED, CrowdInfo.detect(self).state());
        // Once killed it is no longer counted, leaving 5 close and NONE.
        outside.kill();
        assertEquals(CrowdInfo.CrowdState.NONE, CrowdInfo.detect(self).state());

        // Fourteen others between 3.5 and 5 blocks: SEVERE although none is close; thirteen are not.
        class_3218 ring = TestVillage.flatWorld(12);
        class_1646 centre = TestVillage.villager(ring, class_3852.field_17056, new class_2338(0, 1, 0));
        for (int i = 0; i < 14; i++) {
            TestVillage.villager(ring, class_3852.field_17056, new class_2338(0, 1, 0))
                    .setPosition(0.5 + 4.5 * Math.cos(i * 0.45), 1, 0.5 + 4.5 * Math.sin(i * 0.45));
        }
        assertEquals(new CrowdInfo(CrowdInfo.CrowdState.SEVERE, 0, 14), CrowdInfo.detect(centre));
        // Index 0 is the centre villager, so this removes one ring villager, leaving 13.
        ring.getEntities().get(1).discard();
        assertEquals(CrowdInfo.CrowdState.NONE, CrowdInfo.detect(centre).state());

        // A merely CROWDED villager still follows an external request.
        class_3218 crowded = TestVillage.flatWorld(12);
        // Seven villagers give six close others, CROWDED by the earlier threshold, yet the request
        // is still applied.
        class_1646 walker = cluster(crowded, 7).get(0);
        TestVillage.tick(crowded, 20);
        VillagerAIMovementApi.submit(walker,
                MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, new class_2338(8, 1, 0), "t"));
        TestVillage.tick(crowded, 1);
        assertEquals("applied", VillagerAIMovementApi.getActiveRequestStatus(walker).reason());
    }

    @Test
    void optionalWorkStopsAtTheSharedBudgetAndResumesNextSecond() {
        set("debugPerformanceSummary", "true");
        set("globalOptionalWorkPerSecond", "1");
        class_3218 world = TestVillage.flatWorld(12);
        world.setTimeOfDay(5000);
        TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        TestVillage.tick(world, 20); // door cleanup asks twice within one 20-tick second
        // (?s) lets .* span lines; the budget of 1 per second is reported as second=1/1.
        assertTrue(TestVillage.log().matches(
                "(?s).*Skipped optional work due to shared budget: reason=door-cleanup tick=\\d/4 second=1/1.*"));

        class_3218 fresh = TestVillage.flatWorld(4);
        VillagerPerformanceGovernor governor = new VillagerPerformanceGovernor();
        class_1646 v = unticked(fresh);
        // The first call in a 20-tick second succeeds; 19 ticks later it is still the same second
        // and is refused; one more tick opens a new second.
        assertTrue(governor.tryStartOptionalWork(v, "a"));
        TestVillage.tick(fresh, 19);
        assertFalse(governor.tryStartOptionalWork(v, "a"));
        TestVillage.tick(fresh, 1);
        assertTrue(governor.tryStartOptionalWork(v, "a"));

        // Recent panic refuses optional work before touching the budget.
        governor.markPanicActivity(v);
        TestVillage.tick(fresh, 20);
        assertFalse(governor.tryStartOptionalWork(v, "a"));
        set("globalOptionalWorkPerSecond", "0"); // a non-positive budget switches the limit off
        // Fresh governors carry no panic mark, and with the limit off two starts in a row both
        // succeed.
        assertTrue(new VillagerPerformanceGovernor().tryStartOptionalWork(v, "a"));
        assertTrue(new VillagerPerformanceGovernor().tryStartOptionalWork(v, "a"));
    }

    @Test
    void pathChecksStopAtVillagerAndSharedBudgets() {
        set("debugPerformanceSummary", "true");
        class_3218 world = TestVillage.flatWorld(4);
        class_1646 a = unticked(world);
        class_1646 b = unticked(world);
        VillagerPerformanceGovernor ga = new VillagerPerformanceGovernor();
        VillagerPerformanceGovernor gb = new VillagerPerformanceGovernor();

        // Shared: 2 per world tick.
        assertTrue(ga.tryStartPathCheck(a, "r"));
        assertTrue(ga.tryStartPathCheck(a, "r"));
        assertFalse(gb.tryStartPathCheck(b, "r"));
        assertEquals(1, TestVillage.count("Skipped path check due to shared budget: reason=r tick=2/2 second=2/30"));
        world.tick();
        // A world tick resets the shared per-tick count.
        assertTrue(gb.tryStartPathCheck(b, "r"));

        // Per villager: 3 per 20 ticks of its age, every 8th skip logged.
        assertTrue(ga.tryStartPathCheck(a, "r"));
        world.tick();
        for (int i = 0; i < 8; i++) {
            assertFalse(ga.tryStartPathCheck(a, "r"));
        }
        // One message after eight skips, matching the every-8th logging.
        assertEquals(1, TestVillage.count("Skipped path checks due to budget: reason=r skipped=8 budget=3"));
        // Raising the unticked villager's age by 20 opens its next window.
        a.field_6012 += 20;
        assertTrue(ga.tryStartPathCheck(a, "r"));
    }

    @Test
    void performanceSummaryNeedsItsSwitch() {
        class_3218 quiet = TestVillage.flatWorld(8);
        TestVillage.villager(quiet, class_3852.field_17056, new class_2338(0, 1, 0));
        TestVillage.tick(quiet, 5);
        // Without the switch, five ticks produce no summary.
        assertEquals(0, TestVillage.count("Performance governor:"));

        set("debugPerformanceSummary", "true");
        class_3218 world = TestVillage.flatWorld(8);
        world.setTimeOfDay(5000);
        TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        TestVillage.tick(world, 1);
        // With the switch, the summary appears on the first tick and shows the per-villager
        // path-check budget of 3.
        assertEquals(1, TestVillage.count("Performance governor: pathChecks=0/3 skipped=0 recentPanic=false cache=0"));
        TestVillage.tick(world, 100);
        // After 100 more ticks exactly one more summary has been written.
        assertEquals(2, TestVillage.count("Performance governor: "));
    }
}
