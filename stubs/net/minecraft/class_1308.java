// Stand-in for Minecraft's mob (class_1308): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Set;

public class class_1308 extends class_1309 {
    private final class_1335 moveControl;
    private final class_1408 navigation;

    class_1308(class_1937 world, String typeName, float width, float height, float eyeHeight, Set<class_4140<?>> memories) {
        super(world, typeName, width, height, eyeHeight, memories);
        this.moveControl = new class_1335(this);
        this.navigation = new class_1408(this);
    }

    public class_1408 method_5942() { return navigation; }

    public class_1335 method_5962() { return moveControl; }

    /**
     * The mob's own decisions for this tick. A plain mob (hostile, golem) has none in the stand-in: it moves
     * only along paths given to its navigation. Villagers declare their own body.
     */
    protected void method_5958() {
        // no goals of its own
    }

    /** Age, the mob's own tick body, then navigation (which moves it). */
    @Override
    public void tick() {
        super.tick();
        method_5958();
        navigation.method_6360();
    }
}
