// Stand-in for Minecraft's living entity (class_1309): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Set;

public class class_1309 extends class_1297 {
    private final class_4095<?> brain;
    boolean sleeping;

    class_1309(class_1937 world, String typeName, float width, float height, float eyeHeight, Set<class_4140<?>> memories) {
        super(world, typeName, width, height, eyeHeight);
        this.brain = new class_4095<>(memories);
    }

    public boolean method_6113() { return sleeping; }

    public class_4095<?> method_18868() { return brain; }
}
