/*
 * Tests that a villager walking past an open wooden door closes both halves roughly 30 to 41 ticks
 * after it leaves. Iron doors, powered doors, and doors with a player near or an entity in the
 * doorway stay open, and the blocked doors close once the blocker is discarded. laneWithDoor()
 * builds each scenario, open() reads the door's open flag, and spawn() adds extra entities.
 */
package com.talvito.villagerai.settlement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villagerai.testsupport.TestVillage;

import net.minecraft.class_1297;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J11: a villager walking past an open wooden door closes it once nobody is using it. */
class VillagerDoorCleanupTest {
    private static final class_2338 DOOR = new class_2338(0, 1, 2);

    @BeforeAll
    static void load() {
        TestVillage.loadMod("enableDiagnostics", "true", "debugAllVillagers", "true", "showDebugAsInfo", "true");
    }

    /** Day world with a door 2 blocks beside the lane z=0 and a villager walking the lane from x=-6 to x=8. */
    private static class_3218 laneWithDoor(class_2248 door) {
        class_3218 world = TestVillage.flatWorld(12);
        world.setTimeOfDay(5000);
        // The door starts open; the first test loops until it closes.
        world.placeDoor(DOOR, door, true);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, new class_2338(-6, 1, 0));
        // A walk target at (8,1,0) makes the villager walk the lane past the door without further
        // input.
        villager.method_18868().method_18878(class_4140.field_18445, new class_4142(new class_2338(8, 1, 0), 0.6f, 0));
        return world;
    }

    private static boolean open(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_11654(class_2323.field_10945);
    }

    private static <T extends class_1297> T spawn(class_3218 world, T entity, double x, double z) {
        entity.setPosition(x, 1, z);
        world.spawnEntity(entity);
        return entity;
    }

    @Test
    void openOakDoorIsClosedAbout35TicksAfterTheVillagerPassed() {
        class_3218 world = laneWithDoor(class_2246.OAK_DOOR);
        // The villager is the only entity spawned by laneWithDoor(), so it is at index 0.
        class_1646 villager = (class_1646) world.getEntities().get(0);
        int tick = 0;
        int lastNear = -1;
        // Stops when the door closes or after 200 ticks; lastNear keeps the last tick on which the
        // villager's block x was at most 2. Example: last near at tick 40 and closed at tick 75
        // gives a delay of 35.
        while (open(world, DOOR) && tick < 200) {
            world.tick();
            tick++;
            if (villager.method_24515().method_10263() <= 2) {
                lastNear = tick;
            }
        }
        // Fails if the villager never came near or had not yet moved past x=2.
        assertTrue(lastNear > 0 && villager.method_24515().method_10263() > 2, "villager walked past the door");
        int delay = tick - lastNear;
        assertTrue(delay >= 30 && delay <= 41, "closed " + delay + " ticks after the villager left");
        assertFalse(open(world, DOOR.method_10084()), "upper half closed too");
        assertTrue(TestVillage.log().contains("Closed door left open at " + DOOR));
    }

    @Test
    void ironAndPoweredDoorsStayOpenAndBusyDoorsWait() {
        class_3218 iron = laneWithDoor(class_2246.IRON_DOOR);
        class_3218 powered = laneWithDoor(class_2246.OAK_DOOR);
        // Sets the powered flag on both halves, so neither half differs from the other.
        for (class_2338 half : new class_2338[] {DOOR, DOOR.method_10084()}) {
            class_2680 state = powered.method_8320(half);
            powered.setBlockState(half, state.with(class_2323.field_10940, true));
        }
        class_3218 withPlayer = laneWithDoor(class_2246.OAK_DOOR);
        // The player stands at z=5.5, three blocks beyond the door; the golem stands at z=2.5, in
        // the doorway itself.
        class_1657 player = spawn(withPlayer, new class_1657(withPlayer), 0.5, 5.5);
        class_3218 withGolem = laneWithDoor(class_2246.OAK_DOOR);
        class_1439 golem = spawn(withGolem, new class_1439(withGolem), 0.5, 2.5);

        class_3218[] worlds = {iron, powered, withPlayer, withGolem};
        String[] names = {"iron", "powered", "player near", "entity in doorway"};
        for (int i = 0; i < worlds.length; i++) {
            // 200 ticks is the same bound the first test allows for the door to close.
            TestVillage.tick(worlds[i], 200);
            assertTrue(open(worlds[i], DOOR) && open(worlds[i], DOOR.method_10084()), names[i] + " door left open");
        }

        // Once the player and the entity in the doorway are gone, the next delay closes the door.
        player.discard();
        golem.discard();
        for (class_3218 world : new class_3218[] {withPlayer, withGolem}) {
            // 45 ticks cover the 30 to 41 tick delay with a margin.
            TestVillage.tick(world, 45);
            assertFalse(open(world, DOOR) || open(world, DOOR.method_10084()), "door closed after the way cleared");
        }
    }
}
