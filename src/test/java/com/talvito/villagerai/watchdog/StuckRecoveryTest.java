package com.talvito.villagerai.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;
import com.talvito.villagerai.util.TaskData;

import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J8: a villager walled in on its way to the bell is detected as stuck and recovered (mixin TAIL). */
class StuckRecoveryTest {
    private static final class_2338 BELL = new class_2338(0, 1, 0);

    @BeforeAll
    static void load() {
        // Raised path budgets so candidate searches finish instead of pausing (balanced allows 3 per
        // 20 ticks, 1 after a panic): only the mod's own gates stop a correction.
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true",
                "normalPathCheckBudget", "400", "recentPanicPathCheckBudget", "400",
                "globalPathChecksPerTick", "400", "globalPathChecksPerSecond", "8000");
    }

    @BeforeEach
    void clear() {
        TestVillage.clearLog();
    }

    @Test
    void walledInVillagerIsRecoveredAndReachesTheBellOnceAWayOpens() {
        class_3218 world = bellWorld();
        class_2338 feet = new class_2338(-8, 1, 0);
        walls(world, feet);
        class_1646 villager = walkerToBell(world, feet);

        TestVillage.tick(world, 70);
        String log = TestVillage.log();
        assertTrue(log.contains("STUCK STATE DETECTED - Triggering recovery..."), log);
        assertTrue(log.contains("ATTEMPTING RECOVERY #1 (level 1)"), log);
        // Enclosed: no waypoint is reachable, so the restored bell target itself is leased.
        assertTrue(log.contains("Recovery movement started; success will be reported only after verified progress"), log);
        assertTrue(log.contains("Recovery started; detector remains active until movement is verified."), log);
        assertEquals(BELL, walkTarget(villager));
        // A started recovery is not counted as success until movement is verified.
        assertFalse(log.contains("Recovery progress verified"), log);

        // Opening one side wall gives the first route out.
        open(world, feet.method_10093(class_2350.field_11043));
        TestVillage.tick(world, 100);
        log = TestVillage.log();
        assertTrue(log.contains("Recovery progress verified; resetting state after 1 attempt(s)"), log);
        assertTrue(log.contains("Resetting StuckDetector - Previous stuck duration"), log);
        assertFalse(log.contains("Recovery route could not reach a valid final access point"), log);
        assertTrue(villager.method_24515().method_10262(BELL) <= 4, villager.method_24515().toString());
        // Across 170 ticks recovery runs only once; the verified progress resets the detector.
        assertEquals(1, TestVillage.count("ATTEMPTING RECOVERY"));
    }

    @Test
    void proactiveCorrectionTakesAFreshRouteBetween35And60StalledTicks() {
        class_3218 world = bellWorld();
        // A two-cell pocket: the body's partial path ends where the villager stands, and the body
        // only re-paths a run-out partial path after 20 ticks (ages 1, 21, 41).
        class_2338 feet = new class_2338(-8, 1, 0);
        class_2338 back = new class_2338(-9, 1, 0);
        walls(world, feet);
        walls(world, back);
        // Both cells are opened only after both are walled, because each walls() call puts stone
        // in the neighbouring cell.
        open(world, feet);
        open(world, back);
        class_1646 villager = walkerToBell(world, feet);

        TestVillage.tick(world, 25);
        open(world, feet.method_10093(class_2350.field_11043));
        // Opening at tick 25 leaves a fresh route available before the correction threshold.
        TestVillage.tick(world, 10); // stalled 34 ticks
        assertFalse(TestVillage.log().contains("Proactive route correction"), TestVillage.log());
        assertTrue(villager.method_18868().method_46873(class_4140.field_19293).isPresent(), "CANT_REACH evidence");

        // The correction fires at exactly 35 stalled ticks, not at 34.
        TestVillage.tick(world, 1); // stalled 35 ticks
        String log = TestVillage.log();
        assertTrue(log.contains("Route freshness selected direct reachable target " + BELL
                + " instead of stale assisted waypoint; reason=proactive route freshness"), log);
        assertTrue(log.contains("Proactive route correction started; waiting for verified progress."), log);

        TestVillage.tick(world, 100);
        log = TestVillage.log();
        assertTrue(log.contains("Recovery progress verified; resetting state after 1 attempt(s)"), log);
        assertFalse(log.contains("STUCK STATE DETECTED"), log);
        assertTrue(villager.method_24515().method_10262(BELL) <= 4, villager.method_24515().toString());
    }

    @Test
    void failuresFromThreeSidesSuppressTheBellAndPickAVillageFallback() {
        class_3218 world = bellWorld();
        class_2338 west = new class_2338(-8, 1, 0);
        class_2338 north = new class_2338(0, 1, -8);
        class_2338 east = new class_2338(8, 1, 0);
        walls(world, west);
        walls(world, north);
        // East is the closed end of a corridor running to x=20; a villager stands at x=18 and a
        // zombie outside the far end, 15 blocks from east but within 10 of every spot near the neighbour,
        // so the fallback is east itself, not a spot beside the neighbour.
        for (int x = 8; x <= 20; x++) {
            walls(world, new class_2338(x, 1, 0));
        }
        // All corridor cells are walled first and then all opened, so later walls() calls cannot
        // refill earlier cells. This leaves stone at x=7 and x=21.
        for (int x = 8; x <= 20; x++) {
            open(world, new class_2338(x, 1, 0));
        }
        TestVillage.villager(world, class_3852.field_17051, new class_2338(18, 1, 0));
        class_1588 zombie = new class_1588(world);
        // The zombie is 23.5 - 8.5 = 15 blocks from east but only 5.5 from the villager at x=18.
        zombie.setPosition(23.5, 1, 0.5);
        world.spawnEntity(zombie);
        class_1646 villager = walkerToBell(world, west);
        TaskData taskData = TestVillage.taskData(villager);

        // A proactive correction at 35 stalled ticks finds nothing reachable and records a failure.
        TestVillage.tick(world, 40);
        assertEquals(1, TestVillage.count("Route failure recorded: target=" + BELL));
        // Each teleport adds a new approach; failures from one or two approaches stay local.
        teleport(villager, north);
        TestVillage.tick(world, 40);
        assertEquals(2, TestVillage.count("Route failure recorded: target=" + BELL));
        assertTrue(TestVillage.log().contains("failures are still approach-local target=" + BELL + " failures=2 approaches=2"),
                TestVillage.log());
        // Two failures from two approaches do not suppress the target.
        assertFalse(taskData.isTargetTemporarilyUnreachable(BELL));

        teleport(villager, east);
        TestVillage.tick(world, 40);
        String log = TestVillage.log();
        assertTrue(log.contains("Temporarily suppressing unreachable anchor target " + BELL + " for 90.0s"), log);
        assertTrue(log.contains("Core anchor avoided after 3 matching route failures across 3 approaches: " + BELL), log);
        assertTrue(log.contains("Safe village fallback selected after unreachable anchor: " + east), log);
        assertTrue(taskData.isTargetTemporarilyUnreachable(BELL));
        assertTrue(villager.method_18868().method_46873(class_4140.field_18440).isEmpty(), "MEETING_POINT memory forgotten");
        assertEquals(BELL, taskData.getMeetingPointPos(), "the saved anchor itself is kept");

        // Each failure also lowered the bell's anchor health and left a failed-approach hint (J12).
        class_2487 tasks = villager.saveNbt().method_10562(TaskData.NBT_KEY);
        // Three failures, each costing 8 from 70, leave 46.
        assertEquals(70 - 3 * 8, tasks.method_10562("AnchorHealth").method_10562("MEETING_POINT").method_10550("Health"));
        class_2487 topology = tasks.method_10562("VillageTopology");
        int failedHints = 0;
        // Hints are stored as Hint0 up to Hint(HintCount - 1). Each failure must have added one
        // FAILED_APPROACH hint.
        for (int i = 0; i < topology.method_10550("HintCount"); i++) {
            if (topology.method_10562("Hint" + i).method_10558("Type").equals("FAILED_APPROACH")) {
                failedHints++;
            }
        }
        assertEquals(3, failedHints);
    }

    @Test
    void noCorrectionOrRecoveryDuringActiveOrRecentPanic() {
        class_3218 world = bellWorld();
        class_2338 feet = new class_2338(-8, 1, 0);
        walls(world, feet);
        walkerToBell(world, feet);
        world.setThundering(true); // open sky over the cell: weather danger, evaluated every 5 ticks
        TestVillage.tick(world, 20);
        world.setThundering(false); // recent panic lasts 60 ticks after the last danger evaluation

        // The last danger evaluation comes no earlier than tick 15, so recent panic lasts past
        // tick 75. At tick 70 the stall is logged, but no correction or recovery may start.
        TestVillage.tick(world, 50);
        String log = TestVillage.log();
        assertTrue(log.contains("STALLED for 60 ticks"), log);
        assertFalse(log.contains("Proactive route correction"), log);
        assertFalse(log.contains("Route failure recorded"), log);
        assertFalse(log.contains("STUCK STATE DETECTED"), log);
        assertFalse(log.contains("ATTEMPTING RECOVERY"), log);

        // With panic over, the enclosed villager reaches recovery by tick 110.
        TestVillage.tick(world, 40);
        assertTrue(TestVillage.log().contains("ATTEMPTING RECOVERY #1 (level 1)"), TestVillage.log());
    }

    private static class_3218 bellWorld() {
        class_3218 world = TestVillage.flatWorld(24);
        world.setTimeOfDay(5000);
        world.setBlockState(BELL, class_2246.field_16332.getDefaultState());
        return world;
    }

    /** A villager whose saved meeting point is the bell, walking to it. */
    private static class_1646 walkerToBell(class_3218 world, class_2338 feet) {
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, feet);
        TestVillage.taskData(villager).setMeetingPointPos(BELL);
        TestVillage.remember(villager, class_4140.field_18440, BELL);
        villager.method_18868().method_18878(class_4140.field_18445, new class_4142(BELL, 0.55f, 2));
        return villager;
    }

    /** Stone walls two blocks high on the four sides of a cell. */
    private static void walls(class_3218 world, class_2338 feet) {
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 side = feet.method_10093(direction);
            world.fill(side, side.method_10084(), class_2246.STONE.getDefaultState());
        }
    }

    private static void open(class_3218 world, class_2338 feet) {
        world.fill(feet, feet.method_10084(), class_2246.AIR.getDefaultState());
    }

    private static void teleport(class_1646 villager, class_2338 feet) {
        // The 0.5 offsets place the villager at the centre of the block.
        villager.setPosition(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
    }

    private static class_2338 walkTarget(class_1646 villager) {
        // Gives null when there is no walk target, so assertEquals reports a readable mismatch.
        return TestVillage.walkTarget(villager).map(target -> target.method_19094().method_18989()).orElse(null);
    }
}
