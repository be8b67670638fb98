/*
 * Exercises the task data's per-anchor health and the route memories that bend later approach
 * picks. A farmer working beside its composter by day earns successes and a higher job-site score,
 * saved in NBT under TaskData.NBT_KEY. Route failures cost 8 points each from the starting 70,
 * until the anchor turns unhealthy, loses navigation authority and gets a cooldown before passive
 * recovery. A failed west-side approach, held either in RouteFailureMemory or in the task's
 * topology memory, makes ProgressiveRoutePlanner choose the east side instead.
 */
package com.talvito.villagerai.navigation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;
import com.talvito.villagerai.util.TaskData;

import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J12: anchor health rises with work done at the anchor, falls with route failures; failed approaches steer later picks. */
class RouteMemoryTest {
    private static final class_2338 COMPOSTER = new class_2338(0, 1, 0);

    @BeforeAll
    static void load() {
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true");
    }

    @BeforeEach
    void clear() {
        // The log is shared across tests, so it is emptied before each one; log checks and counts
        // then see only that test's lines.
        TestVillage.clearLog();
    }

    @Test
    void farmerWorkingAtItsComposterByDayRaisesJobSiteHealth() {
        class_1646 farmer = farmerBesideComposter(5000);
        // Two hundred ticks at time 5000 give the farmer time to work at the composter.
        TestVillage.tick((class_3218)farmer.method_37908(), 200);

        // Reads the saved NBT form, so the asserts cover what is written out, not only in-memory
        // state.
        class_2487 tasks = farmer.saveNbt().method_10562(TaskData.NBT_KEY);
        // The composter remembered in the brain is saved as the workplace, as an x,y,z int array.
        assertArrayEquals(new int[] {0, 1, 0}, tasks.method_10561("WorkplacePos"));
        class_2487 jobSite = tasks.method_10562("AnchorHealth").method_10562("JOB_SITE");
        // Above the starting score of 70 that the evening case below keeps.
        assertTrue(jobSite.method_10550("Health") > 70, jobSite.toString());
        assertTrue(jobSite.method_10550("RecentSuccesses") > 0, jobSite.toString());
        // The last access position is the block the farmer stood on, just east of the composter.
        assertArrayEquals(new int[] {1, 1, 0}, jobSite.method_10561("LastAccessPos"));
        class_2487 topology = tasks.method_10562("VillageTopology");
        // Working at the anchor also records at least one ACCESS hint in the village topology.
        assertTrue(topology.method_10550("HintCount") >= 1, topology.toString());
        assertEquals("ACCESS", topology.method_10562("Hint0").method_10558("Type"));
        // A logged success shows the score reaching 80, above the 70 start.
        assertTrue(TestVillage.log().contains("Anchor success recorded: JOB_SITE pos=" + COMPOSTER + " score=80"), TestVillage.log());

        // The same spot after work hours (sunset) is not a completed job visit.
        class_1646 evening = farmerBesideComposter(10500);
        TestVillage.tick((class_3218)evening.method_37908(), 200);
        class_2487 eveningTasks = evening.saveNbt().method_10562(TaskData.NBT_KEY);
        assertArrayEquals(new int[] {0, 1, 0}, eveningTasks.method_10561("WorkplacePos"));
        // The workplace is still saved, yet no success is counted and the score stays at its
        // starting 70.
        assertEquals(0, TestVillage.taskData(evening).getAnchorHealthTracker().getRecentSuccesses(TaskData.AnchorType.JOB_SITE, COMPOSTER));
        assertEquals(70, TestVillage.taskData(evening).getAnchorHealthTracker().getScore(TaskData.AnchorType.JOB_SITE, COMPOSTER));
    }

    @Test
    void routeFailuresLowerHealthWarnAtThirtyAndStartACooldown() {
        class_3218 world = TestVillage.flatWorld(12);
        world.setTimeOfDay(5000);
        world.setBlockState(COMPOSTER, class_2246.field_17563.getDefaultState());
        // Six blocks west of the composter, so the failures below are recorded against an anchor
        // that starts out healthy.
        class_1646 farmer = TestVillage.villager(world, class_3852.field_17056, new class_2338(-6, 1, 0));
        TaskData taskData = TestVillage.taskData(farmer);
        taskData.setWorkplacePos(COMPOSTER);
        AnchorHealthTracker health = taskData.getAnchorHealthTracker();
        // While healthy, the saved workplace is the target navigation is sent to.
        assertEquals(COMPOSTER, taskData.getAuthoritativeNavigationTarget(farmer));

        // A position that is not an anchor returns false and changes nothing, as the first loop
        // pass still expects 62.
        assertFalse(taskData.recordAnchorRouteFailure(farmer, new class_2338(40, 1, 40), "r", 1), "not an anchor");
        for (int failure = 1; failure <= 5; failure++) {
            // field_6012 is the clock the failure records read; stepping it by 20 makes each
            // pass's first call a new failure.
            farmer.field_6012 += 20;
            taskData.recordAnchorRouteFailure(farmer, COMPOSTER, "r", 1);
            // The same failure again within 20 ticks is not counted twice.
            farmer.field_6012 += 19;
            // Trace: calls fall at 20, 39, 59, 78 and so on; each 19-tick repeat is ignored, so
            // exactly one failure counts per pass.
            taskData.recordAnchorRouteFailure(farmer, COMPOSTER, "r", 1);
            // Each counted failure takes 8 points: 62, 54, 46, 38, then 30 on the fifth.
            assertEquals(70 - 8 * failure, health.getScore(TaskData.AnchorType.JOB_SITE, COMPOSTER));
            // Only at 30, on the fifth failure, is the anchor reported unhealthy; at 38 it is not.
            assertEquals(failure == 5, taskData.isAnchorUnhealthy(COMPOSTER), "after failure " + failure);
        }
        // The warning is logged once, on the drop to 30 after five failures.
        assertEquals(1, TestVillage.count("Anchor health dropped below threshold: JOB_SITE pos=" + COMPOSTER + " score=30 failures=5"));
        // The fifth failure also starts a 900-tick cooldown.
        assertEquals(900, health.getCooldownTicks(TaskData.AnchorType.JOB_SITE, COMPOSTER));
        // An unhealthy saved workplace no longer commands navigation.
        assertNull(taskData.getAuthoritativeNavigationTarget(farmer));

        // Passive recovery (+1 per 400 ticks) waits for the cooldown to run out.
        taskData.tickRouteIntelligence(farmer, 400);
        // Two 400-tick steps, 800 ticks in all, leave cooldown time remaining, so the score holds
        // at 30.
        taskData.tickRouteIntelligence(farmer, 400);
        assertEquals(30, health.getScore(TaskData.AnchorType.JOB_SITE, COMPOSTER));
        // The third step passes 900 ticks: the cooldown reads 0 and one point of recovery is
        // added, giving 31.
        taskData.tickRouteIntelligence(farmer, 400);
        assertEquals(0, health.getCooldownTicks(TaskData.AnchorType.JOB_SITE, COMPOSTER));
        assertEquals(31, health.getScore(TaskData.AnchorType.JOB_SITE, COMPOSTER));
        // At 31 the anchor is healthy again.
        assertFalse(taskData.isAnchorUnhealthy(COMPOSTER));
    }

    @Test
    void aFailedApproachSteersTheNextApproachToTheOtherSide() {
        // Walls north and south of the composter leave a west and an east side; the villager
        // stands north, a little to the west, so without memory the west side wins.
        class_3218 world = TestVillage.flatWorld(12);
        world.setTimeOfDay(5000);
        world.setBlockState(COMPOSTER, class_2246.field_17563.getDefaultState());
        world.fill(new class_2338(-3, 1, -1), new class_2338(3, 2, -1), class_2246.STONE.getDefaultState());
        world.fill(new class_2338(-3, 1, 1), new class_2338(3, 2, 1), class_2246.STONE.getDefaultState());
        class_2338 start = new class_2338(-1, 1, -6);
        class_1646 farmer = TestVillage.villager(world, class_3852.field_17056, start);
        TaskData taskData = TestVillage.taskData(farmer);
        taskData.setWorkplacePos(COMPOSTER);
        class_2338 westSide = new class_2338(-1, 1, 0);
        class_2338 eastSide = new class_2338(1, 1, 0);
        assertEquals(Optional.of(westSide), new ProgressiveRoutePlanner().findReachableApproach(farmer, COMPOSTER, 1));

        // A failed approach from the west, remembered by the route memory and the task's topology memory.
        teleport(farmer, new class_2338(-3, 1, 0));
        // A fresh memory holding only this one failure, recorded while the farmer stands west of
        // the composter at (-3,1,0).
        RouteFailureMemory failures = new RouteFailureMemory();
        failures.recordFailure(farmer, COMPOSTER, 1, "r");
        // The same failure goes to the task data as well, where it lands in the topology memory
        // checked below.
        taskData.recordAnchorRouteFailure(farmer, COMPOSTER, "r", 1);
        // Back at the start, so the later picks differ from the first one only by the memories
        // given.
        teleport(farmer, start);

        assertTrue(failures.getAccessPenalty(farmer, westSide, COMPOSTER) > failures.getAccessPenalty(farmer, eastSide, COMPOSTER));
        // The failure is tied to the side it was recorded from: the east side's access penalty is
        // exactly zero.
        assertEquals(0.0, failures.getAccessPenalty(farmer, eastSide, COMPOSTER));
        assertTrue(failures.getPenalty(farmer, westSide, COMPOSTER) > failures.getPenalty(farmer, eastSide, COMPOSTER));
        VillageTopologyMemory topology = taskData.getTopologyMemory();
        assertTrue(topology.scoreCandidate(westSide, COMPOSTER) > 0, "failed-approach hint near the west side");
        assertEquals(0.0, topology.scoreCandidate(eastSide, COMPOSTER));

        // Given only the failure memory, with the other two arguments null, the planner now picks
        // the east side.
        assertEquals(Optional.of(eastSide), new ProgressiveRoutePlanner().findReachableApproach(farmer, COMPOSTER, 1, null, failures, null));
        // The topology memory alone leads to the same choice, so either memory is enough to
        // redirect the pick.
        assertEquals(Optional.of(eastSide), new ProgressiveRoutePlanner().findReachableApproach(farmer, COMPOSTER, 1, topology));
    }

    /** A farmer on the floor just east of its composter, the composter in its JOB_SITE memory. */
    private static class_1646 farmerBesideComposter(long timeOfDay) {
        class_3218 world = TestVillage.flatWorld(12);
        world.setTimeOfDay(timeOfDay);
        world.setBlockState(COMPOSTER, class_2246.field_17563.getDefaultState());
        class_1646 farmer = TestVillage.villager(world, class_3852.field_17056, new class_2338(1, 1, 0));
        // Only the brain memory is set; the workplace in task data is filled in by the ticks, as
        // the saved WorkplacePos above shows.
        TestVillage.remember(farmer, class_4140.field_18439, COMPOSTER);
        return farmer;
    }

    private static void teleport(class_1646 villager, class_2338 feet) {
        // Centres the entity on the block in x and z and puts its feet on the block's floor.
        villager.setPosition(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
    }
}
