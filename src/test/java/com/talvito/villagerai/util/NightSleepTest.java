/*
 * Runs a flat test world at time 18000 with one bed and checks how the mod treats villagers whose
 * TaskData already names that bed's head at (9,1,0). Each test builds its world with nightWithBed
 * and its villagers with villagerOwningBed. It then advances time with TestVillage.tick and checks
 * the walk target, brain memories, TaskData's bed position and the shared diagnostic log. The
 * cases cover a villager far from the bed, one beside it that never gets in, and two owners who
 * find the bed taken by another villager in the first tick.
 */
package com.talvito.villagerai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.api.MovementRequest;
import com.talvito.villagerai.api.MovementTargetType;
import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.testsupport.TestVillage;


import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J7: at night the villager's saved bed takes priority, and a bed it cannot sleep in is released. */
class NightSleepTest {
    /**
     * The bed's head block. Saved bed positions and the memory values compared below are head
     * positions, while placeBed is given the foot.
     */
    private static final class_2338 HEAD = new class_2338(9, 1, 0);

    @BeforeAll
    static void load() {
        // Diagnostics are switched on once for the class so the tests can match the mod's log
        // lines.
        TestVillage.loadMod("enableDiagnostics", "true");
    }

    /** Night, one bed (foot (8,1,0), head (9,1,0)). */
    private static class_3218 nightWithBed() {
        class_3218 world = TestVillage.flatWorld(16);
        world.setTimeOfDay(18000);
        world.placeBed(new class_2338(8, 1, 0), class_2350.field_11034);
        return world;
    }

    /**
     * Only TaskData's bed position is set here; whatever the mod later writes to memory
     * field_18438 comes from that saved value.
     */
    private static class_1646 villagerOwningBed(class_3218 world, class_2338 feet) {
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, feet);
        TestVillage.taskData(villager).setBedPos(HEAD);
        return villager;
    }

    /**
     * Reads the boolean field_9968 property at the head block; the tests treat true as the bed
     * being taken.
     */
    private static boolean occupied(class_3218 world) {
        return world.method_8320(HEAD).method_11654(class_2244.field_9968);
    }

    @Test
    void farFromBedAtNightTheVillagerIsSentToBedAndSleepsThere() {
        // Clearing first means the closing assertFalse on "Released HOME" sees only lines from
        // this test.
        TestVillage.clearLog();
        class_3218 world = nightWithBed();
        class_1646 villager = villagerOwningBed(world, new class_2338(-2, 1, 0));
        // A HOME request from another caller toward (-8,1,0) is accepted first, so the next tick
        // shows night priority replacing it: the walk target becomes HEAD and hasActiveRequest
        // turns false.
        assertTrue(VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.HOME, new class_2338(-8, 1, 0), "t")).accepted());

        TestVillage.tick(world, 1);
        assertEquals(HEAD, TestVillage.walkTarget(villager).orElseThrow().method_19094().method_18989());
        // Pins the two trailing values, 0.55 and 2, in the walk target's string form, so a change
        // to either in the mod's routing fails here.
        assertTrue(TestVillage.walkTarget(villager).get().toString().endsWith(", 0.55, 2)"), TestVillage.walkTarget(villager).get().toString());
        // Routing also writes HEAD into memory field_18438, not only into the walk target.
        assertEquals(HEAD, villager.method_18868().method_46873(class_4140.field_18438).orElseThrow().comp_2208());
        assertFalse(VillagerAIMovementApi.hasActiveRequest(villager));
        assertTrue(TestVillage.log().contains("Night sleep priority routed villager toward owned HOME (9,1,0)"), TestVillage.log());

        // It walks there, lies down, and its own sleeping bed is left alone.
        TestVillage.tick(world, 300);
        // The 300 ticks cover the 11 blocks from x=-2 to x=9; afterwards the saved bed must be
        // unchanged and no release logged.
        assertTrue(villager.method_6113());
        assertTrue(occupied(world));
        assertEquals(HEAD, TestVillage.taskData(villager).getBedPos());
        assertFalse(TestVillage.log().contains("Released HOME"), TestVillage.log());
    }

    @Test
    void villagerBesideItsBedButAwakeReleasesItAfterEightyTicks() {
        class_3218 world = nightWithBed();
        // Within 3 blocks of the head (the mod's "near"), but not within the stand-in's 2-block lie-down reach.
        class_1646 villager = villagerOwningBed(world, new class_2338(7, 1, 2));
        TaskData data = TestVillage.taskData(villager);

        TestVillage.tick(world, 70);
        assertEquals(HEAD, data.getBedPos());
        // HEAD is written into memory field_19007 just before the limit, and the checks below
        // expect it cleared with field_18438 and the walk target, so a release wipes that entry
        // too.
        villager.method_18868().method_18878(class_4140.field_19007, HEAD);
        TestVillage.tick(world, 20);
        assertFalse(villager.method_6113());
        assertNull(data.getBedPos());
        assertTrue(villager.method_18868().method_46873(class_4140.field_18438).isEmpty());
        assertTrue(villager.method_18868().method_46873(class_4140.field_19007).isEmpty());
        assertTrue(TestVillage.walkTarget(villager).isEmpty());
        assertTrue(TestVillage.log().contains("Released HOME (9,1,0) after failed sleep entry; reason=villager reached HOME but never entered sleep"),
                TestVillage.log());

        // The released bed is not claimed straight back by the missing-bed fallback.
        TestVillage.tick(world, 200);
        assertNull(data.getBedPos());
        assertTrue(villager.method_18868().method_46873(class_4140.field_18438).isEmpty());
    }

    @Test
    void bedOccupiedByAnotherIsReleasedAtOnce() {
        class_3218 world = nightWithBed();
        // The rightful sleeper lies down in the bed during the first tick, before the others' turn.
        class_1646 sleeper = TestVillage.villager(world, class_3852.field_17051, new class_2338(8, 1, 0));
        TestVillage.remember(sleeper, class_4140.field_18438, HEAD);
        class_1646 near = villagerOwningBed(world, new class_2338(7, 1, 2));
        class_1646 far = villagerOwningBed(world, new class_2338(0, 1, 0));

        TestVillage.tick(world, 1);
        assertTrue(sleeper.method_6113());
        // Both owners lose the saved bed within that single tick, each logged with its own reason:
        // an awake villager whose saved HOME is occupied, and night priority finding the owned bed
        // occupied.
        assertNull(TestVillage.taskData(near).getBedPos());
        assertNull(TestVillage.taskData(far).getBedPos());
        assertTrue(TestVillage.log().contains("Released HOME (9,1,0) after failed sleep entry; reason=saved HOME is occupied while this villager is awake"),
                TestVillage.log());
        assertTrue(TestVillage.log().contains("Released HOME (9,1,0) after failed sleep entry; reason=owned bed became occupied during night priority"),
                TestVillage.log());
        // Twenty more ticks check that the releases leave the sleeper alone: it stays asleep with
        // its memory still on HEAD.
        TestVillage.tick(world, 20);
        assertTrue(sleeper.method_6113());
        assertEquals(HEAD, sleeper.method_18868().method_46873(class_4140.field_18438).orElseThrow().comp_2208());
    }
}
