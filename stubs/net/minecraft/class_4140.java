// Stand-in for Minecraft's memory module type (class_4140): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_4140<U> {
    public static final class_4140<class_4208> field_18438 = new class_4140<>("home");
    public static final class_4140<class_4208> field_18439 = new class_4140<>("job_site");
    public static final class_4140<class_4208> field_25160 = new class_4140<>("potential_job_site");
    public static final class_4140<class_4208> field_18440 = new class_4140<>("meeting_point");
    public static final class_4140<class_4142> field_18445 = new class_4140<>("walk_target");
    public static final class_4140<Long> field_19293 = new class_4140<>("cant_reach_walk_target_since");
    public static final class_4140<class_2338> field_19007 = new class_4140<>("nearest_bed");
    public static final class_4140<class_1282> field_18451 = new class_4140<>("hurt_by");
    public static final class_4140<class_1309> field_18452 = new class_4140<>("hurt_by_entity");
    public static final class_4140<class_1309> field_18453 = new class_4140<>("nearest_hostile");
    public static final class_4140<class_1309> field_22357 = new class_4140<>("avoid_target");

    final String name;

    private class_4140(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
