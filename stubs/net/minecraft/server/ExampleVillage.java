// Stand-in host's example world: plain, not a rebuild. A grass floor, three plank houses with a bed
// and a door each, the matching workstations, a bell, and three villagers whose HOME, JOB_SITE and
// MEETING_POINT memories point at them.
package net.minecraft.server;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4208;

public final class ExampleVillage {
    public static final class_2338 BELL = new class_2338(0, 1, 2);

    private ExampleVillage() {
    }

    public static class_3218 build() {
        class_3218 world = new class_3218();
        world.fill(new class_2338(-24, 0, -24), new class_2338(24, 0, 24), class_2246.GRASS_BLOCK.getDefaultState());
        world.setBlockState(BELL, class_2246.field_16332.getDefaultState());
        world.setSpawnPos(new class_2338(0, 1, 6));
        house(world, -12, class_3852.field_17056, class_2246.field_17563);
        house(world, -2, class_3852.field_17060, class_2246.field_16330);
        house(world, 8, class_3852.field_17052, class_2246.field_16333);
        return world;
    }

    /** A 5x5 house at x0..x0+4, z -12..-8, door in the south wall, bed inside, workstation outside. */
    private static void house(class_3218 world, int x0, class_3852 profession, class_2248 workstation) {
        int z0 = -12;
        for (int y = 1; y <= 4; y++) {
            for (int x = x0; x <= x0 + 4; x++) {
                for (int z = z0; z <= z0 + 4; z++) {
                    boolean wall = x == x0 || x == x0 + 4 || z == z0 || z == z0 + 4;
                    if (wall || y == 4) {
                        world.setBlockState(new class_2338(x, y, z), class_2246.OAK_PLANKS.getDefaultState());
                    }
                }
            }
        }
        world.placeDoor(new class_2338(x0 + 2, 1, z0 + 4), class_2246.OAK_DOOR, false);
        class_2338 bedFoot = new class_2338(x0 + 1, 1, z0 + 2);
        world.placeBed(bedFoot, class_2350.field_11043);
        class_2338 workstationPos = new class_2338(x0 + 3, 1, z0 + 6);
        world.setBlockState(workstationPos, workstation.getDefaultState());

        class_1646 villager = new class_1646(world, profession);
        villager.setPosition(x0 + 2.5, 1.0, z0 + 7.5);
        // Memories are set directly here; in Minecraft villagers claim beds and workstations
        // themselves through points of interest.
        villager.method_18868().method_18878(class_4140.field_18438, class_4208.method_19443(world.method_27983(), bedFoot.method_10093(class_2350.field_11043)));
        villager.method_18868().method_18878(class_4140.field_18439, class_4208.method_19443(world.method_27983(), workstationPos));
        villager.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(world.method_27983(), BELL));
        world.spawnEntity(villager);
    }
}
