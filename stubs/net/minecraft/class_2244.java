// Stand-in for Minecraft's bed block (class_2244): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public class class_2244 extends class_2383 {
    public static final class_2769<class_2742> field_9967 = new class_2769<>("part", class_2742.class);
    public static final class_2769<Boolean> field_9968 = new class_2769<>("occupied", Boolean.class);
    static final double HEIGHT = 0.5625;

    class_2244(String name) {
        super(name, new class_265(new class_238(0, 0, 0, 1, HEIGHT, 1)), false);
        prop(field_9967, class_2742.FOOT);
        prop(field_9968, false);
        tags(class_3481.field_16443);
    }
}
