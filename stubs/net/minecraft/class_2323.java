// Stand-in for Minecraft's door block (class_2323): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public class class_2323 extends class_2248 {
    public static final class_2769<class_2756> field_10946 = new class_2769<>("half", class_2756.class);
    public static final class_2769<Boolean> field_10945 = new class_2769<>("open", Boolean.class);
    public static final class_2769<Boolean> field_10940 = new class_2769<>("powered", Boolean.class);

    final boolean openByHand;

    class_2323(String name, boolean openByHand) {
        super(name, class_265.FULL, false, class_3610.EMPTY);
        this.openByHand = openByHand;
        prop(field_10946, class_2756.LOWER);
        prop(field_10945, false);
        prop(field_10940, false);
        tags(class_3481.field_15495);
        if (openByHand) tags(class_3481.field_52288);
    }

    public static boolean method_24796(class_2680 state) {
        return state.method_26204() instanceof class_2323 door && door.openByHand;
    }

    /** Opens or closes the door at pos (either half) and its other half. */
    public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
        // Sets both halves directly, with no sound or game event, even when the door is already in
        // that state; Minecraft skips an unchanged door.
        if (!state.method_27852(this)) return;
        world.setBlockState(pos, state.with(field_10945, open));
        class_2338 other = state.method_11654(field_10946) == class_2756.LOWER ? pos.method_10084() : pos.method_10074();
        class_2680 otherState = world.method_8320(other);
        if (otherState.method_27852(this)) world.setBlockState(other, otherState.with(field_10945, open));
    }
}
