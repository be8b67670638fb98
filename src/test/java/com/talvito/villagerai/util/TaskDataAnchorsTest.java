/*
 * Tests how TaskData keeps a villager's bed, workplace and meeting point positions in step with
 * its brain memories, and how these are written to and read back from NBT. Each test builds a flat
 * world at time 5000, adds villagers through TestVillage and ticks the world. It then compares
 * TaskData getters with brain memories read by TestVillage.memory and with the log. Two tests
 * compare bed claims found through POI with those found by a block scan, and the last round-trips
 * the saved compound through a new class_1646.
 */
package com.talvito.villagerai.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;

import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5 (saved anchors captured from and restored to the brain) and J6 (their persistence in the villager's NBT). */
class TaskDataAnchorsTest {
    private static final class_2338 ORIGIN = new class_2338(0, 1, 0);
    private static final class_2338 BED_FOOT = new class_2338(-6, 1, 5);
    /**
     * One block along z from BED_FOOT, matching the placeBed call in village(). TaskData keeps
     * this head even when the brain memory names the foot.
     */
    private static final class_2338 BED_HEAD = new class_2338(-6, 1, 6);
    private static final class_2338 COMPOSTER = new class_2338(6, 1, 0);
    private static final class_2338 BELL = new class_2338(0, 1, -6);

    /**
     * The single loadMod call also sets the scan-tuning keys for every test in the class.
     */
    @BeforeAll
    static void load() {
        // No wide-scan warm-up and a slice big enough to finish the physical bed scan in one tick.
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true",
                "wideScanWarmupBaseTicks", "0", "wideScanWarmupStaggerTicks", "0",
                "wideScanBlocksPerSlice", "5000000", "globalWideScanBlocksPerTick", "5000000");
    }

    /** A daytime village: bed, composter and bell, the villager 6 blocks from each. */
    private static class_3218 village() {
        class_3218 world = TestVillage.flatWorld(16);
        world.setTimeOfDay(5000);
        world.placeBed(BED_FOOT, class_2350.field_11035);
        world.setBlockState(COMPOSTER, class_2246.field_17563.getDefaultState());
        world.setBlockState(BELL, class_2246.field_16332.getDefaultState());
        return world;
    }

    @Test
    void brainAnchorsAreCapturedAsSavedAnchors() {
        class_3218 world = village();
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, ORIGIN);
        // The memory is given the foot on purpose, so the first assertion shows that capture turns
        // a foot position into the bed's head.
        TestVillage.remember(villager, class_4140.field_18438, BED_FOOT);
        TestVillage.remember(villager, class_4140.field_18439, COMPOSTER);
        TestVillage.remember(villager, class_4140.field_18440, BELL);

        TestVillage.tick(world, 100);
        TaskData data = TestVillage.taskData(villager);
        assertEquals(BED_HEAD, data.getBedPos());
        assertEquals(COMPOSTER, data.getWorkplacePos());
        assertEquals(BELL, data.getMeetingPointPos());
        assertTrue(TestVillage.log().contains("Setting bed position: " + BED_HEAD), TestVillage.log());
    }

    @Test
    void savedAnchorsWinOverConflictingOrLostMemoriesWhileValid() {
        class_3218 world = village();
        class_2338 otherComposter = new class_2338(0, 1, 9);
        world.setBlockState(otherComposter, class_2246.field_17563.getDefaultState());
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, ORIGIN);
        TaskData data = TestVillage.taskData(villager);
        data.setBedPos(BED_HEAD);
        data.setWorkplacePos(COMPOSTER);
        data.setMeetingPointPos(BELL);
        // A second valid composter is written into memory after all three anchors are saved, to
        // see which side wins the conflict.
        TestVillage.remember(villager, class_4140.field_18439, otherComposter);

        // After these ticks the job-site memory is pulled back to the saved COMPOSTER, and the bed
        // and bell memories are filled in from TaskData; the "Restored HOME memory" line confirms
        // the bed.
        TestVillage.tick(world, 121);
        assertEquals(COMPOSTER, TestVillage.memory(villager, class_4140.field_18439));
        assertEquals(COMPOSTER, data.getWorkplacePos());
        assertEquals(BED_HEAD, TestVillage.memory(villager, class_4140.field_18438));
        assertEquals(BELL, TestVillage.memory(villager, class_4140.field_18440));
        assertTrue(TestVillage.log().contains("Restored HOME memory from saved bed: " + BED_HEAD), TestVillage.log());

        // A saved workstation that is gone no longer commands: the brain's valid one replaces it.
        world.setBlockState(COMPOSTER, class_2246.AIR.getDefaultState());
        // Must be remembered again because the first round overwrote the memory with the saved
        // COMPOSTER.
        TestVillage.remember(villager, class_4140.field_18439, otherComposter);
        TestVillage.tick(world, 121);
        // With the saved composter removed, the direction flips: TaskData now copies the brain's
        // otherComposter.
        assertEquals(otherComposter, data.getWorkplacePos());
        assertEquals(otherComposter, TestVillage.memory(villager, class_4140.field_18439));
    }

    @Test
    void bedlessVillagerClaimsNearestEmptyBedFromPoi() {
        class_3218 world = TestVillage.flatWorld(16);
        world.setTimeOfDay(5000);
        world.placeBed(new class_2338(3, 1, 0), class_2350.field_11034); // head (4,1,0): another villager's
        world.placeBed(new class_2338(0, 1, 5), class_2350.field_11035); // head (0,1,6): occupied
        class_2338 occupiedHead = new class_2338(0, 1, 6);
        // Sets the field_9968 property to true on this head, which is what makes the bed count as
        // taken.
        world.setBlockState(occupiedHead, world.method_8320(occupiedHead).with(class_2244.field_9968, true));
        world.placeBed(new class_2338(-8, 1, 0), class_2350.field_11039); // head (-9,1,0): free
        // The owner claims (4,1,0) through memory alone, from 10 blocks away. Distances from
        // ORIGIN are 4 for (4,1,0), 6 for (0,1,6) and 9 for (-9,1,0); the first is another
        // villager's and the second is taken, which leaves the 9-block bed.
        class_1646 owner = TestVillage.villager(world, class_3852.field_17051, new class_2338(0, 1, -10));
        TestVillage.remember(owner, class_4140.field_18438, new class_2338(4, 1, 0));
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, ORIGIN);

        TestVillage.tick(world, 81);
        class_2338 free = new class_2338(-9, 1, 0);
        assertEquals(free, TestVillage.taskData(villager).getBedPos());
        assertEquals(free, TestVillage.memory(villager, class_4140.field_18438));
        // The log line names POI as the source, which sets this case apart from the next test's
        // scan.
        assertTrue(TestVillage.log().contains("accepted nearest empty bed (-9,1,0) source=POI"), TestVillage.log());
    }

    @Test
    void bedlessVillagerFindsBedOutsidePoiRadiusByBlockScan() {
        class_3218 world = TestVillage.flatWorld(8);
        world.setTimeOfDay(5000);
        // 84.9 blocks away: beyond the 80-block POI sphere, inside the 80-block scan cube.
        world.placeBed(new class_2338(60, 1, 59), class_2350.field_11035);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, ORIGIN);

        TestVillage.tick(world, 81);
        // The head is one block along z from the foot at (60,1,59). The log must name the
        // incremental physical scan as the source, because the bed lies outside the POI search.
        assertEquals(new class_2338(60, 1, 60), TestVillage.taskData(villager).getBedPos());
        assertTrue(TestVillage.log().contains("accepted nearest empty bed (60,1,60) source=incremental physical scan"), TestVillage.log());
    }

    @Test
    void savedTaskDataSurvivesSaveAndLoad() {
        class_3218 world = village();
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, ORIGIN);
        TaskData data = TestVillage.taskData(villager);
        data.setBedPos(BED_HEAD);
        data.setWorkplacePos(COMPOSTER);
        data.setMeetingPointPos(BELL);
        // A route failure changes the JOB_SITE health and adds a topology hint, so both carry real data.
        data.recordAnchorRouteFailure(villager, COMPOSTER, "blocked", 1);

        // TaskData's section sits under TaskData.NBT_KEY, and each position is an int array in x,
        // y, z order.
        class_2487 saved = villager.saveNbt();
        class_2487 tasks = saved.method_10562(TaskData.NBT_KEY);
        assertArrayEquals(new int[]{-6, 1, 6}, tasks.method_10561("BedPos"));
        assertArrayEquals(new int[]{6, 1, 0}, tasks.method_10561("WorkplacePos"));
        assertArrayEquals(new int[]{0, 1, -6}, tasks.method_10561("MeetingPointPos"));
        // These exact values pin down the one recorded failure: JOB_SITE health 62 and a single
        // topology hint.
        assertEquals(62, tasks.method_10562("AnchorHealth").method_10562("JOB_SITE").method_10550("Health"));
        assertEquals(1, tasks.method_10562("VillageTopology").method_10550("HintCount"));

        // The copy is loaded into a fresh villager in a different world, built with profession
        // field_17051 rather than field_17056, so the equal positions below can only come from the
        // NBT.
        class_1646 loaded = new class_1646(TestVillage.flatWorld(4), class_3852.field_17051);
        loaded.loadNbt(saved);
        TaskData loadedData = TestVillage.taskData(loaded);
        assertEquals(BED_HEAD, loadedData.getBedPos());
        assertEquals(COMPOSTER, loadedData.getWorkplacePos());
        assertEquals(BELL, loadedData.getMeetingPointPos());
        // Comparing the re-saved section's string with the original covers every entry, anchor
        // health and topology included, not just the three positions.
        assertEquals(tasks.toString(), loaded.saveNbt().method_10562(TaskData.NBT_KEY).toString());
    }
}
