/*
 * Tests that a farmer whose saved bed, workstation and meeting point lie far away takes over the
 * anchors of a nearby village, but only after the same candidate holds for a stability window.
 * Relocation is also held back while thunder is active, waits out a cooldown after rebinding, and
 * takes only a free bed and a workstation that suits the farmer. Each test builds stone patches
 * with village(), spawns the farmer through farmerFromFarVillage(), and ticks with untilState()
 * until a relocation state appears. It then checks the captured log, the villager's anchor
 * memories and its TaskData.
 */
package com.talvito.villagerai.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;
import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.TaskData.RelocationState;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J10: a villager far from its saved village rebinds to a nearby free bed, matching workstation and bell. */
class VillageRebinderTest {
    /**
     * Lies 120 blocks along x from the farmer at the origin; tests compare bedPos against it to
     * show the old bed was kept.
     */
    private static final class_2338 OLD_BED = new class_2338(120, 1, 0);

    @BeforeAll
    static void load() {
        // The diagnostic and debug switches make the rebinder write the log lines that the
        // assertions search for.
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true");
    }

    @Test
    void farAnchorsRebindToNearbyVillageAfterStabilityWindow() {
        class_3218 world = TestVillage.flatWorld(24);
        village(world, class_2246.field_17563, 0);
        class_1646 villager = farmerFromFarVillage(world, new class_2338(0, 1, 0));
        TaskData data = TestVillage.taskData(villager);

        // The first sighting must come within 100 ticks, the rebinder's run interval.
        untilState(world, data, RelocationState.RELOCATION_CANDIDATE, 100);
        assertTrue(TestVillage.log().contains("Village relocation candidate found: bed=(5,1,6) workplace=(8,1,0) meeting=(0,1,8)"));
        // The same candidate must hold for 600 ticks (the first sighting counts as 100).
        TestVillage.tick(world, 499);
        // The sighting counts as 100 and 499 ticks have passed, so 599 of the 600 ticks are
        // counted: still a candidate, bed unchanged. The next tick reaches 600.
        assertEquals(RelocationState.RELOCATION_CANDIDATE, data.getRelocationState());
        assertEquals(OLD_BED, data.getBedPos());
        TestVillage.tick(world, 1);

        // The expected positions follow from village(world, ..., 0): bed head (5,1,6), workstation
        // (8,1,0) and bell (0,1,8).
        assertEquals(new class_2338(5, 1, 6), TestVillage.memory(villager, class_4140.field_18438));
        assertEquals(new class_2338(8, 1, 0), TestVillage.memory(villager, class_4140.field_18439));
        assertEquals(new class_2338(0, 1, 8), TestVillage.memory(villager, class_4140.field_18440));
        assertEquals(new class_2338(5, 1, 6), data.getBedPos());
        assertEquals(RelocationState.REBOUND_TO_NEW_VILLAGE, data.getRelocationState());
        // Passing the whole log as the message shows what was written if the line is missing.
        assertTrue(TestVillage.log().contains("Village rebinding complete using anchors: bed=(5,1,6)/POI_AVAILABLE/rebind=true"),
                TestVillage.log());
    }

    @Test
    void dangerOnTheRunTickIgnoresRelocationUntilCalm() {
        class_3218 world = TestVillage.flatWorld(24);
        village(world, class_2246.field_17563, 0);
        class_1646 villager = farmerFromFarVillage(world, new class_2338(0, 1, 0));
        TaskData data = TestVillage.taskData(villager);
        untilState(world, data, RelocationState.RELOCATION_CANDIDATE, 100);

        // Thunder over open sky starts just before the rebinder's next run (every 100 ticks).
        TestVillage.tick(world, 99);
        TestVillage.clearLog();
        // Thunder is set after 99 ticks, so the run on the next tick sees it; the log was cleared
        // just before, so it holds only that run's output.
        world.setThundering(true);
        TestVillage.tick(world, 1);
        assertTrue(TestVillage.log().contains("Relocation ignored while current danger/weather safety is active"),
                TestVillage.log());
        assertEquals(RelocationState.PANIC_IGNORED, data.getRelocationState());
        // 700 ticks exceed the 600-tick window, yet the old bed is kept, so the candidate is
        // dropped rather than merely delayed.
        TestVillage.tick(world, 700);
        assertEquals(OLD_BED, data.getBedPos());

        // Once calm, the rebinding goes ahead.
        world.setThundering(false);
        // 700 calm ticks leave room for the next run plus a full stability window.
        TestVillage.tick(world, 700);
        assertEquals(RelocationState.REBOUND_TO_NEW_VILLAGE, data.getRelocationState());
        assertEquals(new class_2338(5, 1, 6), data.getBedPos());
    }

    @Test
    void cooldownOf2400TicksFollowsRebinding() {
        class_3218 world = TestVillage.flatWorld(24);
        village(world, class_2246.field_17563, 0);
        // A second patch centred on z=130 with its own floor; its bed head is (5,1,136).
        village(world, class_2246.field_17563, 130);
        class_1646 villager = farmerFromFarVillage(world, new class_2338(0, 1, 0));
        TaskData data = TestVillage.taskData(villager);
        untilState(world, data, RelocationState.REBOUND_TO_NEW_VILLAGE, 700);

        // Moved next to another village right away: nothing happens until the cooldown is spent.
        villager.setPosition(0.5, 1, 130.5);
        TestVillage.clearLog();
        // 2399 ticks is one short of the 2400-tick cooldown. The candidate is logged on the very
        // next tick, so a search runs exactly when the cooldown ends.
        TestVillage.tick(world, 2399);
        assertFalse(TestVillage.log().contains("Village relocation candidate found"), TestVillage.log());
        assertEquals(RelocationState.REBOUND_TO_NEW_VILLAGE, data.getRelocationState());
        TestVillage.tick(world, 1);
        assertTrue(TestVillage.log().contains("Village relocation candidate found: bed=(5,1,136)"), TestVillage.log());
    }

    @Test
    void onlyFreeBedAndMatchingWorkstationAreTaken() {
        // A lectern is no farmer's workstation: no candidate, until a composter appears.
        class_3218 world = TestVillage.flatWorld(24);
        // This workstation block does not suit a farmer; 300 ticks cover three rebinder runs and
        // the state stays STABLE.
        village(world, class_2246.field_16330, 0);
        class_1646 villager = farmerFromFarVillage(world, new class_2338(0, 1, 0));
        TaskData data = TestVillage.taskData(villager);
        TestVillage.tick(world, 300);
        assertEquals(RelocationState.STABLE, data.getRelocationState());
        // The placed block at (-8,1,0) becomes the candidate's workplace, while the first one at
        // (8,1,0) is still passed over.
        world.setBlockState(new class_2338(-8, 1, 0), class_2246.field_17563.getDefaultState());
        untilState(world, data, RelocationState.RELOCATION_CANDIDATE, 100);
        assertTrue(TestVillage.log().contains("Village relocation candidate found: bed=(5,1,6) workplace=(-8,1,0)"));

        // A bed held by another villager is not taken; the free workstation and bell still are.
        TestVillage.clearLog();
        // A fresh world, so the first villager and its claims cannot affect the second case.
        world = TestVillage.flatWorld(24);
        village(world, class_2246.field_17563, 0);
        // A villager of another profession that remembers the bed head (5,1,6) in the memory the
        // first test reads as the new bed.
        class_1646 owner = TestVillage.villager(world, class_3852.field_17051, new class_2338(-6, 1, -6));
        TestVillage.remember(owner, class_4140.field_18438, new class_2338(5, 1, 6));
        villager = farmerFromFarVillage(world, new class_2338(0, 1, 0));
        data = TestVillage.taskData(villager);
        untilState(world, data, RelocationState.REBOUND_TO_NEW_VILLAGE, 700);
        assertEquals(new class_2338(8, 1, 0), data.getWorkplacePos());
        // The workplace was rebound but the claimed bed was not, so bedPos stays at the old one.
        assertEquals(OLD_BED, data.getBedPos());
        assertFalse(TestVillage.log().contains("Rebound HOME"), TestVillage.log());
    }

    /** Free bed (head 5,1,6+z), workstation at (8,1,z) and bell at (0,1,8+z) on a stone patch. */
    private static void village(class_3218 world, class_2248 workstation, int z) {
        // Stone over a 41x41 area around (0, z) gives the village ground even where it lies beyond
        // flatWorld's floor.
        world.fill(new class_2338(-20, 0, z - 20), new class_2338(20, 0, z + 20), class_2246.STONE.getDefaultState());
        // Placed from (5,1,z+5), the bed's head ends at (5,1,z+6), the bed position the tests
        // expect.
        world.placeBed(new class_2338(5, 1, z + 5), class_2350.field_11035);
        world.setBlockState(new class_2338(8, 1, z), workstation.getDefaultState());
        world.setBlockState(new class_2338(0, 1, z + 8), class_2246.field_16332.getDefaultState());
    }

    /** A farmer at day whose saved anchors lie 120 blocks away (beyond 96: searches at once). */
    private static class_1646 farmerFromFarVillage(class_3218 world, class_2338 feet) {
        // Time 5000 makes it day, as the farmer must be for the search to run.
        world.setTimeOfDay(5000);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, feet);
        TaskData data = TestVillage.taskData(villager);
        // The saved anchors at x=120..122 are more than 96 blocks away, so the search starts
        // without a waiting period.
        data.setBedPos(OLD_BED);
        data.setWorkplacePos(new class_2338(121, 1, 0));
        data.setMeetingPointPos(new class_2338(122, 1, 0));
        return villager;
    }

    private static void untilState(class_3218 world, TaskData data, RelocationState state, int maxTicks) {
        // Ticks one at a time and stops at the first tick the state matches, so callers count
        // later ticks from that exact moment.
        for (int i = 0; i < maxTicks && data.getRelocationState() != state; i++) {
            TestVillage.tick(world, 1);
        }
        // Fails when maxTicks ran out before the state was reached.
        assertEquals(state, data.getRelocationState());
    }
}
