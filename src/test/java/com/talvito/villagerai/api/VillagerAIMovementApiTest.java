/*
 * Drives VillagerAIMovementApi against villagers in test worlds. submit stores or refuses a
 * request, the villager's tick applies it as a walk target, and the stored request is later
 * finished, expired, replaced or dropped. Requests pass through gates shown case by case: null
 * checks, a night deferral that lets home, shelter and panic-safe requests through, a schedule
 * window for the identity mod, and priority when one request meets another. The status reason
 * moves from accepted to applied once a tick has run, and to no active request when the request
 * ends.
 */
package com.talvito.villagerai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;


import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4: other mods steer villagers through VillagerAIMovementApi; the woven villager tick applies the request. */
class VillagerAIMovementApiTest {
    /**
     * Ten blocks east of the spawn spot at (0,1,0); used as the destination in most requests.
     */
    private static final class_2338 TARGET = new class_2338(10, 1, 0);

    @BeforeAll
    static void load() {
        // Loaded once for the whole class; debug output at info level is what lets the applied and
        // completed log lines be asserted.
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true");
    }

    /**
     * Each call builds its own world, so tests never share a villager or a clock.
     */
    private static class_1646 villagerAt(long timeOfDay) {
        class_3218 world = TestVillage.flatWorld(16);
        world.setTimeOfDay(timeOfDay);
        return TestVillage.villager(world, class_3852.field_17051, new class_2338(0, 1, 0));
    }

    private static class_3218 world(class_1646 villager) {
        return (class_3218)villager.method_37908();
    }

    /**
     * Full-constructor form for tests that need a chosen type, priority, target or duration; its
     * speed 0.55 and range 2 equal what simple-factory requests show on the walk target.
     */
    private static MovementRequest request(String requester, MovementTargetType type, MovementPriority priority, class_2338 pos, int duration) {
        return new MovementRequest(requester, type, pos, priority, duration, false, true, 0.55F, 2, "t");
    }

    private static void assertResult(boolean accepted, String reason, MovementRequestResult result) {
        // The result is a record, so equals compares both the accepted flag and the reason string.
        assertEquals(new MovementRequestResult(accepted, reason), result);
    }

    @Test
    void daytimeRequestSteersTheVillagerAndCompletesOnArrival() {
        class_1646 villager = villagerAt(5000);
        MovementRequestResult result = VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t"));
        assertResult(true, "accepted", result);
        // Before any tick the request is only stored, so its status is still accepted.
        assertResult(true, "accepted", VillagerAIMovementApi.getActiveRequestStatus(villager));

        TestVillage.tick(world(villager), 1);
        // One tick is enough for the villager's tick to turn the stored request into its walk
        // target.
        assertEquals(TARGET, TestVillage.walkTarget(villager).orElseThrow().method_19094().method_18989());
        // The walk target's text ends with the request's speed and completion range, 0.55 and 2.
        assertTrue(TestVillage.walkTarget(villager).get().toString().endsWith(", 0.55, 2)"), TestVillage.walkTarget(villager).get().toString());
        assertResult(true, "applied", VillagerAIMovementApi.getActiveRequestStatus(villager));
        assertEquals("othermod", VillagerAIMovementApi.getActiveRequest(villager).orElseThrow().requesterModId());
        assertTrue(TestVillage.log().contains("Applied external movement request from othermod target=" + TARGET + " reason=t"), TestVillage.log());

        // The body walks toward the target; on arrival the request is finished and its walk target dropped.
        TestVillage.tick(world(villager), 20);
        // Twenty ticks carry the villager past x=2 on its way to x=10, while the request stays
        // live.
        assertTrue(villager.method_23317() > 2.0, "villager x=" + villager.method_23317());
        assertTrue(VillagerAIMovementApi.hasActiveRequest(villager));
        // A further hundred ticks bring it within the completion range, so the request ends by
        // itself.
        TestVillage.tick(world(villager), 100);
        assertFalse(VillagerAIMovementApi.getActiveRequest(villager).isPresent());
        assertResult(false, "no active request", VillagerAIMovementApi.getActiveRequestStatus(villager));
        // Completion also removes the walk target the request had set, so the villager is not left
        // walking.
        assertTrue(TestVillage.walkTarget(villager).isEmpty());
        assertTrue(TestVillage.log().contains("External movement request completed: t"), TestVillage.log());
    }

    @Test
    void requestExpiresAfterItsDurationAndGivesUpItsWalkTarget() {
        class_1646 villager = villagerAt(5000);
        class_2338 far = new class_2338(15, 1, 15);
        // The target at (15,1,15) cannot be reached in ten ticks, so only the duration can end
        // this request.
        assertTrue(VillagerAIMovementApi.submit(villager, request("othermod", MovementTargetType.CUSTOM_POINT, MovementPriority.NORMAL, far, 10)).accepted());
        // After nine of the ten ticks the request is still live and steering.
        TestVillage.tick(world(villager), 9);
        assertTrue(VillagerAIMovementApi.getActiveRequest(villager).isPresent());
        assertEquals(far, TestVillage.walkTarget(villager).orElseThrow().method_19094().method_18989());

        // The tenth tick reaches the duration: the request is dropped and its walk target removed
        // with it.
        TestVillage.tick(world(villager), 1);
        assertFalse(VillagerAIMovementApi.getActiveRequest(villager).isPresent());
        assertResult(false, "no active request", VillagerAIMovementApi.getActiveRequestStatus(villager));
        assertTrue(TestVillage.walkTarget(villager).isEmpty());
    }

    @Test
    void missingVillagerOrRequestIsRefused() {
        MovementRequest request = MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t");
        // Either argument null gives the same refusal; the status getter and getActiveRequest also
        // take null without throwing.
        assertResult(false, "missing villager or request", VillagerAIMovementApi.submit(null, request));
        assertResult(false, "missing villager or request", VillagerAIMovementApi.submit(villagerAt(5000), null));
        assertResult(false, "missing villager", VillagerAIMovementApi.getActiveRequestStatus(null));
        assertFalse(VillagerAIMovementApi.getActiveRequest(null).isPresent());
    }

    @Test
    void nightDefersAllButHomeShelterAndPanicSafeRequests() {
        // A villager without a saved bed, so night-sleep priority has nothing to route it to.
        class_1646 villager = villagerAt(18000);
        // Time 18000 falls in the night deferral, so a meeting-point request is refused and
        // nothing is stored.
        assertResult(false, "deferred_by_sleep", VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t")));
        assertFalse(VillagerAIMovementApi.hasActiveRequest(villager));

        // HOME and SHELTER pass the night gate; each accepted submit replaces the one before.
        assertResult(true, "accepted", VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.HOME, TARGET, "t")));
        assertResult(true, "accepted", VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.SHELTER, TARGET, "t")));
        class_2338 safe = new class_2338(-8, 1, 0);
        // This CUSTOM_POINT request passes at night on its PANIC_SAFE priority, not its type, and
        // becomes the live one, as the walk target after one tick shows.
        assertResult(true, "accepted", VillagerAIMovementApi.submit(villager, request("othermod", MovementTargetType.CUSTOM_POINT, MovementPriority.PANIC_SAFE, safe, 300)));
        TestVillage.tick(world(villager), 1);
        assertEquals(safe, TestVillage.walkTarget(villager).orElseThrow().method_19094().method_18989());

        // A daytime request is dropped once night falls: by the status getter, or by the villager's tick.
        class_1646 other = villagerAt(5000);
        assertTrue(VillagerAIMovementApi.submit(other, MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t")).accepted());
        // The clock moves after acceptance, so the stored request is now out of its time.
        world(other).setTimeOfDay(18000);
        assertResult(false, "deferred_by_sleep", VillagerAIMovementApi.getActiveRequestStatus(other));
        // The status getter removed the request rather than only reporting on it.
        assertFalse(VillagerAIMovementApi.hasActiveRequest(other));

        // At 12990 the request is still accepted and applied; within the next ten ticks the clock
        // enters the night deferral, and the villager's own tick drops both the request and its
        // walk target.
        class_1646 third = villagerAt(12990);
        assertTrue(VillagerAIMovementApi.submit(third, MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t")).accepted());
        TestVillage.tick(world(third), 1);
        assertEquals(TARGET, TestVillage.walkTarget(third).orElseThrow().method_19094().method_18989());
        TestVillage.tick(world(third), 10);
        assertFalse(VillagerAIMovementApi.hasActiveRequest(third));
        assertTrue(TestVillage.walkTarget(third).isEmpty());
    }

    @Test
    void identityModRequestsWaitForTheSocialWindowUnlessUrgent() {
        // At 5000 the identity mod's normal-priority request falls outside its social window.
        class_1646 villager = villagerAt(5000);
        MovementRequest social = MovementRequest.simple("villageridentitymod", MovementTargetType.MEETING_POINT, TARGET, "chat");
        assertResult(false, "deferred_by_schedule", VillagerAIMovementApi.submit(villager, social));
        assertFalse(VillagerAIMovementApi.hasActiveRequest(villager));
        // URGENT priority is let through outside the window.
        assertTrue(VillagerAIMovementApi.submit(villager, request("villageridentitymod", MovementTargetType.MEETING_POINT, MovementPriority.URGENT, TARGET, 300)).accepted());
        // Another mod's normal request is not bound to the identity window.
        assertTrue(VillagerAIMovementApi.submit(villagerAt(5000), MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t")).accepted());

        class_1646 morning = villagerAt(1000);
        // The same request object at 1000 and at 10500 falls inside the window and is accepted.
        assertTrue(VillagerAIMovementApi.submit(morning, social).accepted());
        TestVillage.tick(world(morning), 1);
        assertResult(true, "applied", VillagerAIMovementApi.getActiveRequestStatus(morning));
        assertTrue(VillagerAIMovementApi.submit(villagerAt(10500), social).accepted());

        // When the window closes the stored request is dropped on the next tick.
        world(morning).setTimeOfDay(2500);
        // At 2500 the window has closed; this tick drops the applied request and its walk target.
        TestVillage.tick(world(morning), 1);
        assertFalse(VillagerAIMovementApi.hasActiveRequest(morning));
        assertTrue(TestVillage.walkTarget(morning).isEmpty());
    }

    @Test
    void priorityDecidesReplacementAndOnlyTheRequesterClears() {
        class_1646 villager = villagerAt(5000);
        assertTrue(VillagerAIMovementApi.submit(villager, MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, TARGET, "t")).accepted());
        // Applies the NORMAL request first, so the later replacement can be seen removing its walk
        // target.
        TestVillage.tick(world(villager), 1);

        class_2338 other = new class_2338(-10, 1, 0);
        // LOW ranks below the live NORMAL request, so the new one is refused and the old target
        // kept.
        assertResult(false, "deferred_by_higher_priority_request",
                VillagerAIMovementApi.submit(villager, request("othermod2", MovementTargetType.CUSTOM_POINT, MovementPriority.LOW, other, 300)));
        assertEquals(TARGET, VillagerAIMovementApi.getActiveRequest(villager).orElseThrow().targetPos());

        // Clearing is keyed on the requester: othermod2 owns nothing yet, so the live request
        // survives.
        VillagerAIMovementApi.clear(villager, "othermod2");
        assertEquals("othermod", VillagerAIMovementApi.getActiveRequest(villager).orElseThrow().requesterModId());

        // An equal priority replaces the live request and drops the walk target it had applied.
        assertTrue(VillagerAIMovementApi.submit(villager, request("othermod2", MovementTargetType.CUSTOM_POINT, MovementPriority.NORMAL, other, 300)).accepted());
        assertEquals(other, VillagerAIMovementApi.getActiveRequest(villager).orElseThrow().targetPos());
        // The replaced request's walk target is removed at submit time, before any tick; the next
        // tick applies the new target.
        assertTrue(TestVillage.walkTarget(villager).isEmpty());
        TestVillage.tick(world(villager), 1);
        assertEquals(other, TestVillage.walkTarget(villager).orElseThrow().method_19094().method_18989());

        // After the replacement othermod no longer owns the live request, so its clear does
        // nothing.
        VillagerAIMovementApi.clear(villager, "othermod");
        assertTrue(VillagerAIMovementApi.hasActiveRequest(villager));
        VillagerAIMovementApi.clear(villager, "othermod2");
        assertFalse(VillagerAIMovementApi.hasActiveRequest(villager));
        assertResult(false, "no active request", VillagerAIMovementApi.getActiveRequestStatus(villager));
        // Clearing by the owner also removes the walk target it had applied.
        assertTrue(TestVillage.walkTarget(villager).isEmpty());
    }
}
