/*
 * Finds open doors around a villager and closes them once they have stayed open past a delay with
 * no player or entity in the way. shouldRunThisTick limits work to one run every 10 ticks per
 * villager, staggered by UUID hash, and skips worlds where method_8608 is true. Each run first
 * records open doors within 2 blocks horizontally and 1 vertically with a closing deadline, then
 * walks the tracked map closing doors whose deadline has passed. The map persists between runs, so
 * a door that is still seen open keeps having its deadline pushed forward.
 */
package com.talvito.villagerai.settlement;

import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2756;

public class VillagerDoorCleanup {
    private static final int SCAN_INTERVAL_TICKS = 10;
    private static final int CLOSE_DELAY_TICKS = 35;
    private static final int TRACK_RADIUS = 2;
    private static final double PLAYER_GRACE_RADIUS = 3.0;

    /**
     * Keys are lower-half door positions; values are the villager age at which closing may first
     * be tried.
     */
    private final Map<class_2338, Integer> trackedOpenDoors = new HashMap<>();

    public boolean shouldRunThisTick(class_1646 villager) {
        return !villager.method_37908().method_8608()
                && Math.floorMod(villager.field_6012 + getTickOffset(villager), SCAN_INTERVAL_TICKS) == 0;
    }

    public void tick(class_1646 villager) {
        class_1937 world = villager.method_37908();
        if (!shouldRunThisTick(villager)) {
            return;
        }

        rememberNearbyOpenDoors(villager, world);
        closeReadyDoors(villager, world);
    }

    private void rememberNearbyOpenDoors(class_1646 villager, class_1937 world) {
        class_2338 center = villager.method_24515();
        for (class_2338 mutablePos : class_2338.method_25996(center, TRACK_RADIUS, 1, TRACK_RADIUS)) {
            // Normalising to the lower half lets both halves of one door share a single map key.
            class_2338 doorPos = getLowerDoorPos(world, mutablePos.method_10062());
            if (doorPos != null && isOpenHandDoor(world, doorPos)) {
                // put overwrites, so a door within range on every run keeps moving its deadline:
                // seen at age 100 it is due at 135, but seen again at 130 it becomes due at 165.
                trackedOpenDoors.put(doorPos, villager.field_6012 + CLOSE_DELAY_TICKS);
            }
        }
    }

    private void closeReadyDoors(class_1646 villager, class_1937 world) {
        Iterator<Map.Entry<class_2338, Integer>> iterator = trackedOpenDoors.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_2338, Integer> entry = iterator.next();
            class_2338 doorPos = entry.getKey();

            if (villager.field_6012 < entry.getValue()) {
                continue;
            }

            // Entries whose block is no longer a matching open door are dropped without any
            // action.
            if (!isOpenHandDoor(world, doorPos)) {
                iterator.remove();
                continue;
            }

            // Someone is using the doorway; try again after another delay.
            if (hasNearbyPlayer(world, doorPos) || isDoorwayOccupied(world, doorPos)) {
                entry.setValue(villager.field_6012 + CLOSE_DELAY_TICKS);
                continue;
            }

            // The cast holds because isOpenHandDoor has just confirmed the block type at this
            // position.
            class_2680 state = world.method_8320(doorPos);
            class_2323 door = (class_2323) state.method_26204();
            door.method_10033(villager, world, state, doorPos, false);
            VillagerDiagnostics.debug(villager, "Closed door left open at " + doorPos);
            iterator.remove();
        }
    }

    private class_2338 getLowerDoorPos(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2323)) {
            return null;
        }

        // An upper half maps to the position one below it, so callers always receive the lower
        // half.
        return state.method_11654(class_2323.field_10946) == class_2756.field_12609
                ? pos.method_10074()
                : pos;
    }

    /**
     * A non-door block returns false before any door property is read; then all three property
     * checks must pass in this order.
     */
    private boolean isOpenHandDoor(class_1937 world, class_2338 lowerDoorPos) {
        class_2680 state = world.method_8320(lowerDoorPos);
        if (!(state.method_26204() instanceof class_2323)) {
            return false;
        }

        if (!class_2323.method_24796(state)) {
            return false;
        }

        if (state.method_11654(class_2323.field_10940)) {
            return false;
        }

        return state.method_11654(class_2323.field_10945);
    }

    private boolean hasNearbyPlayer(class_1937 world, class_2338 doorPos) {
        // The player box is the door block grown by 3 blocks on every side.
        class_238 playerBox = new class_238(doorPos).method_1014(PLAYER_GRACE_RADIUS);
        return !world.method_8390(class_1657.class, playerBox, player -> player.method_5805() && !player.method_7325()).isEmpty();
    }

    private boolean isDoorwayOccupied(class_1937 world, class_2338 lowerDoorPos) {
        // Covers the two-block-tall door column with a 0.2 margin, so any live non-spectating
        // class_1309 standing in it defers closing.
        class_238 doorway = new class_238(
                lowerDoorPos.method_10263(),
                lowerDoorPos.method_10264(),
                lowerDoorPos.method_10260(),
                lowerDoorPos.method_10263() + 1.0,
                lowerDoorPos.method_10264() + 2.0,
                lowerDoorPos.method_10260() + 1.0).method_1014(0.2);
        return !world.method_8390(class_1309.class, doorway, entity -> entity.method_5805() && !entity.method_7325()).isEmpty();
    }

    private int getTickOffset(class_1646 villager) {
        // The offset falls in 0..9, matching the 10-tick scan interval.
        return Math.floorMod(villager.method_5667().hashCode(), SCAN_INTERVAL_TICKS);
    }
}
