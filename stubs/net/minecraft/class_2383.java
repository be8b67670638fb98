// Stand-in for Minecraft's horizontal-facing block (class_2383): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public class class_2383 extends class_2248 {
    public static final class_2769<class_2350> field_11177 = new class_2769<>("facing", class_2350.class);

    class_2383(String name, class_265 shape, boolean fullCube) {
        super(name, shape, fullCube, class_3610.EMPTY);
        prop(field_11177, class_2350.field_11043);
    }
}
