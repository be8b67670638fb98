// Stand-in for Minecraft's block tags (class_3481): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

/**
 * These tag keys have no registry and compare by identity, unlike Minecraft's value-equal tag
 * keys, so only these exact constants match a block's tags.
 */
public final class class_3481 {
    private class_3481() {}

    public static final class_6862<class_2248> field_16443 = new class_6862<>("beds");
    public static final class_6862<class_2248> field_15495 = new class_6862<>("doors");
    public static final class_6862<class_2248> field_52288 = new class_6862<>("mob_interactable_doors");
    public static final class_6862<class_2248> field_15459 = new class_6862<>("stairs");
    public static final class_6862<class_2248> field_15469 = new class_6862<>("slabs");
    public static final class_6862<class_2248> field_22414 = new class_6862<>("climbable");
    public static final class_6862<class_2248> field_16584 = new class_6862<>("fences");
    public static final class_6862<class_2248> field_15504 = new class_6862<>("walls");
    public static final class_6862<class_2248> field_15487 = new class_6862<>("trapdoors");
}
