// Stand-in for Minecraft's block hit result (class_3965): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_3965 extends class_239 {
    final class_2338 blockPos;

    class_3965(class_240 type, class_243 pos, class_2338 blockPos) {
        super(type, pos);
        this.blockPos = blockPos;
    }

    @Override
    public String toString() { return method_17783() + " at " + blockPos; }
}
