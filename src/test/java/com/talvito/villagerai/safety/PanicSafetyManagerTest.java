/*
 * Runs whole villager ticks in test worlds and reads the walk target that panic safety picks.
 * Danger comes from a hostile mob, thunder under open sky, or a raid. The chosen spot is the
 * remembered home bed, else a spot near an iron golem, else one near the meeting point; weather
 * alone allows only the home. A panic also defers an applied external movement request, which
 * returns once the danger, a grace period and the recent-panic window have passed. Each kind of
 * target has its own speed and completion range, read from the walk target's text.
 */
package com.talvito.villagerai.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.api.MovementRequest;
import com.talvito.villagerai.api.MovementTargetType;
import com.talvito.villagerai.api.VillagerAIMovementApi;
import com.talvito.villagerai.testsupport.TestVillage;

import net.minecraft.class_1297;
import net.minecraft.class_1439;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J9: a villager in danger is sent to its home bed, else a golem, else the meeting point, and let go once calm. */
class PanicSafetyManagerTest {
    /**
     * The spawn spot of every villager in this class; most zombies here appear at (5,1,0), five
     * blocks east of it.
     */
    private static final class_2338 VILLAGER = new class_2338(0, 1, 0);

    /**
     * Panic summary debugging is switched on so that the selection, hold and clearing messages can
     * be read from the log.
     */
    @BeforeAll
    static void load() {
        // A raised recent-panic path budget lets one evaluation test home, golem and meeting spots.
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true",
                "debugPanicSummary", "true", "recentPanicPathCheckBudget", "50");
    }

    @Test
    void zombieInSightSendsVillagerToItsBed() {
        class_3218 world = TestVillage.flatWorld(20);
        class_1646 villager = villagerWithBed(world, new class_2338(0, 1, 8));
        // The mob is five blocks east of the villager, with the bed foot eight blocks the other
        // way along z.
        spawn(world, new class_1588(world), new class_2338(5, 1, 0));
        TestVillage.tick(world, 10);
        // The expected target is the remembered home spot one block past the bed foot at (0,1,8),
        // with speed 0.8 and range 2.
        assertEquals("walk((0, 1, 9), 0.8, 2)", walkTarget(villager).toString());
        assertTrue(TestVillage.log().contains("Panic safety target selected: HOME at (0, 1, 9) | threatCount=1"), TestVillage.log());
    }

    @Test
    void panicDefersExternalRequestAndLetsGo50TicksAfterDanger() {
        class_3218 world = TestVillage.flatWorld(32);
        class_1646 villager = villagerWithBed(world, new class_2338(0, 1, 27));
        class_2338 errand = new class_2338(0, 1, -10);
        // Accepted because villagerWithBed sets the time to 5000, outside the night deferral.
        assertTrue(VillagerAIMovementApi.submit(villager,
                MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, errand, "t")).accepted());
        TestVillage.tick(world, 1);
        // Applied after one tick, before any danger exists.
        assertEquals("applied", VillagerAIMovementApi.getActiveRequestStatus(villager).reason());

        class_1588 zombie = spawn(world, new class_1588(world), new class_2338(5, 1, 0));
        TestVillage.tick(world, 10);
        // Ten ticks after the zombie appears, the home target has replaced the errand.
        assertEquals("walk((0, 1, 28), 0.8, 2)", walkTarget(villager).toString());
        assertEquals("deferred_by_panic", VillagerAIMovementApi.getActiveRequestStatus(villager).reason());
        // Deferred by the panic, the request is kept rather than dropped.
        assertTrue(VillagerAIMovementApi.getActiveRequest(villager).isPresent());

        // The danger ends (last danger evaluation 0-4 ticks ago, evaluations every 5): the villager keeps
        // heading home through the 50-tick grace, then is let go; the request waits out the 60-tick
        // recent-panic window and takes over again.
        zombie.discard();
        TestVillage.clearLog();
        // 45 ticks is still inside the 50-tick grace, even with the 0-4 tick evaluation lag.
        TestVillage.tick(world, 45);
        assertEquals("walk((0, 1, 28), 0.8, 2)", walkTarget(villager).toString());
        // By 52 ticks the grace has run out, allowing for the lag, and the panic target is
        // removed.
        TestVillage.tick(world, 7);
        assertTrue(TestVillage.log().contains("Cleared stale panic safety walk target after danger ended: (0, 1, 28)"),
                TestVillage.log());
        assertNull(walkTarget(villager));
        assertEquals("deferred_by_panic", VillagerAIMovementApi.getActiveRequestStatus(villager).reason());
        // At 60 ticks in all the recent-panic window has passed, and the request is applied again
        // to the errand.
        TestVillage.tick(world, 8);
        assertEquals(errand, walkTarget(villager).method_19094().method_18989());
        assertEquals("applied", VillagerAIMovementApi.getActiveRequestStatus(villager).reason());
    }

    @Test
    void withoutSafeHomeVillagerRalliesAtGolemElseMeetingPoint() {
        // No bed, an iron golem near: a spot by the golem.
        class_3218 world = TestVillage.flatWorld(20);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, VILLAGER);
        // The golem is at (-12,1,6), and no bed is remembered, so home is not available.
        class_1439 golem = spawn(world, new class_1439(world), new class_2338(-12, 1, 6));
        spawn(world, new class_1588(world), new class_2338(5, 1, 0));
        TestVillage.tick(world, 10);
        // The rally spot lies within 4 blocks of the golem, with speed 0.78 and range 3.
        assertRally(villager, golem.method_24515(), 4, "0.78, 3)");

        // A zombie inside the home, past the foot of the bed: the shelter is compromised and skipped;
        // no golem, so the meeting point.
        TestVillage.clearLog();
        world = TestVillage.flatWorld(20);
        villager = villagerWithBed(world, new class_2338(0, 1, 8));
        class_2338 bell = new class_2338(-12, 1, 0);
        world.setBlockState(bell, class_2246.field_16332.getDefaultState());
        // The bell is remembered as the meeting point.
        TestVillage.remember(villager, class_4140.field_18440, bell);
        // The zombie at (0,1,6) stands between the villager and the bed foot at (0,1,8), inside
        // the home area.
        spawn(world, new class_1588(world), new class_2338(0, 1, 6));
        TestVillage.tick(world, 10);
        // The meeting spot lies within 3 blocks of the bell, with speed 0.72 and range 3.
        assertRally(villager, bell, 3, "0.72, 3)");
        String log = TestVillage.log();
        assertTrue(log.contains("Home shelter compromised by hostile inside shelter near bed: (0, 1, 6)"), log);
        assertTrue(log.contains("Shelter safety hold started: hostile has entered the home area"), log);
        assertTrue(log.contains("Panic safety target selected: MEETING at"), log);
    }

    @Test
    void thunderUnderOpenSkyAndRaidsCountAsDanger() {
        // Thunder with open sky: home.
        class_3218 world = TestVillage.flatWorld(20);
        // A flat world has nothing overhead, so thunder alone counts as danger here.
        world.setThundering(true);
        class_1646 villager = villagerWithBed(world, new class_2338(0, 1, 8));
        TestVillage.tick(world, 10);
        assertEquals("walk((0, 1, 9), 0.8, 2)", walkTarget(villager).toString());
        assertTrue(TestVillage.log().contains("reason=weather"), TestVillage.log());

        // Weather alone never sends a villager without a bed to the meeting point (or a golem).
        TestVillage.clearLog();
        world = TestVillage.flatWorld(20);
        world.setThundering(true);
        villager = TestVillage.villager(world, class_3852.field_17051, VILLAGER);
        // A golem and a remembered meeting point both exist, yet without a bed neither is used and
        // no walk target is set.
        spawn(world, new class_1439(world), new class_2338(-12, 1, 6));
        class_2338 bell = new class_2338(-12, 1, 0);
        world.setBlockState(bell, class_2246.field_16332.getDefaultState());
        TestVillage.remember(villager, class_4140.field_18440, bell);
        TestVillage.tick(world, 10);
        assertNull(walkTarget(villager));
        assertTrue(TestVillage.log().contains("Panic safety active but no reachable safety target was found"), TestVillage.log());

        // A raid over the villager is mob-like danger: the golem is allowed.
        TestVillage.clearLog();
        world = TestVillage.flatWorld(20);
        // A raid at the villager's spawn spot with no mob present; unlike weather, it lets the
        // golem be chosen.
        world.startRaid(VILLAGER, 16);
        villager = TestVillage.villager(world, class_3852.field_17051, VILLAGER);
        class_1439 golem = spawn(world, new class_1439(world), new class_2338(-12, 1, 6));
        TestVillage.tick(world, 10);
        assertRally(villager, golem.method_24515(), 4, "0.78, 3)");
        assertTrue(TestVillage.log().contains("reason=active-raid"), TestVillage.log());
    }

    private static class_1646 villagerWithBed(class_3218 world, class_2338 foot) {
        // Daytime is set for every caller of this helper, which keeps external requests out of the
        // night deferral.
        world.setTimeOfDay(5000);
        world.placeBed(foot, class_2350.field_11035);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17051, VILLAGER);
        // Home is remembered one block past the foot, the spot the tests expect as the home walk
        // target.
        TestVillage.remember(villager, class_4140.field_18438, foot.method_10093(class_2350.field_11035));
        return villager;
    }

    private static <T extends class_1297> T spawn(class_3218 world, T entity, class_2338 feet) {
        // Centres the entity on the block in x and z, with its feet on the block's floor.
        entity.setPosition(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
        world.spawnEntity(entity);
        return entity;
    }

    private static class_4142 walkTarget(class_1646 villager) {
        // Returns null when the villager has no walk target, which the assertNull checks rely on.
        return TestVillage.walkTarget(villager).orElse(null);
    }

    /** The walk target lies in the search box (radius horizontally, 2 vertically) around the spot. */
    private static void assertRally(class_1646 villager, class_2338 spot, int radius, String speedAndRange) {
        class_4142 walk = walkTarget(villager);
        // A null walk target fails here, before it is dereferenced below.
        assertTrue(walk != null && walk.toString().endsWith(speedAndRange), String.valueOf(walk));
        class_2338 pos = walk.method_19094().method_18989();
        assertTrue(Math.abs(pos.method_10263() - spot.method_10263()) <= radius && Math.abs(pos.method_10264() - spot.method_10264()) <= 2
                && Math.abs(pos.method_10260() - spot.method_10260()) <= radius, walk + " vs " + spot);
    }
}
