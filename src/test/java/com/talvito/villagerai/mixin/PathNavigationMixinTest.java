package com.talvito.villagerai.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvito.villagerai.testsupport.TestVillage;

import net.minecraft.class_1408;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;

import org.junit.jupiter.api.Test;

/** J14: the woven navigation counts a villager's path stops until a new path resets them. */
class PathNavigationMixinTest {
    @Test
    void threeStopsWithoutNewPathReachThreshold() {
        // A throttle of 0 lets every threshold line be logged instead of being held back.
        TestVillage.loadMod("enableDiagnostics", "true", "unnamedImportantLogThrottleTicks", "0");
        class_3218 world = TestVillage.flatWorld(12);
        class_1646 villager = TestVillage.villager(world, class_3852.field_17056, new class_2338(0, 1, 0));
        class_1408 navigation = villager.method_5942();

        // Each method_6340 call counts one stop; two stops stay below the threshold of 3.
        navigation.method_6340();
        navigation.method_6340();
        assertEquals(0, TestVillage.count("PATH FAILURE THRESHOLD REACHED"));
        navigation.method_6340();
        assertEquals(1, TestVillage.count("PATH FAILURE THRESHOLD REACHED (3) - Recovery may expand route search"));

        // A new path resets the count: two more stops stay below the threshold.
        navigation.method_6334(navigation.method_6348(new class_2338(5, 1, 0), 1), 0.5);
        navigation.method_6340();
        navigation.method_6340();
        assertEquals(1, TestVillage.count("PATH FAILURE THRESHOLD REACHED"));
        navigation.method_6340();
        // The total is 2 because the line from the first run also carries "(3)".
        assertEquals(2, TestVillage.count("PATH FAILURE THRESHOLD REACHED (3)"));

        // A start without a path is refused and resets nothing: the next stop is the fourth.
        navigation.method_6334(null, 0.5);
        // Stops past the threshold log again with the running count, here 4.
        navigation.method_6340();
        assertEquals(1, TestVillage.count("PATH FAILURE THRESHOLD REACHED (4)"));

        // Another mob's navigation is not counted.
        class_1439 golem = new class_1439(world);
        world.spawnEntity(golem);
        for (int i = 0; i < 4; i++) {
            golem.method_5942().method_6340();
        }
        // The golem's four stops add nothing; the total stays at 3.
        assertEquals(3, TestVillage.count("PATH FAILURE THRESHOLD REACHED"));
    }
}
