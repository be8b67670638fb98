// Stand-in for Minecraft's walk target (class_4142): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_4142 {
    private final class_4115 lookTarget;
    final float speed;
    final int completionRange;

    public class_4142(class_2338 target, float speed, int completionRange) {
        this.lookTarget = new class_4115(target);
        this.speed = speed;
        this.completionRange = completionRange;
    }

    public class_4115 method_19094() { return lookTarget; }

    @Override
    public String toString() { return "walk(" + lookTarget.method_18989() + ", " + speed + ", " + completionRange + ")"; }
}
