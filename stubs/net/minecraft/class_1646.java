// Stand-in for Minecraft's villager (class_1646): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

/** A villager: brain, profession, and a body that walks to WALK_TARGET and sleeps in its HOME bed at night. */
public class class_1646 extends class_1308 {
    static final Set<class_4140<?>> MEMORIES = Set.of(class_4140.field_18438, class_4140.field_18439, class_4140.field_25160,
            class_4140.field_18440, class_4140.field_18445, class_4140.field_19293, class_4140.field_19007,
            class_4140.field_18451, class_4140.field_18452, class_4140.field_18453);
    static final int RETRY_TICKS = 20; // wait after a partial path ran out before searching again
    private class_3850 data;
    private class_2338 sleepingAt;
    private class_11 lastPath;
    private int lastPathAge;

    public class_1646(class_1937 world, class_3852 profession) {
        super(world, "villager", 0.6f, 1.95f, 1.62f, MEMORIES);
        this.data = new class_3850(profession);
    }

    @Override
    @SuppressWarnings("unchecked")
    public class_4095<class_1646> method_18868() { return (class_4095<class_1646>) super.method_18868(); }

    public class_3850 method_7231() { return data; }

    public void setProfession(class_3852 profession) { data = new class_3850(profession); }

    @Override
    protected void method_5958() {
        // Sleep and walking are driven straight from this tick; Minecraft's villager leaves both
        // to tasks run by its brain.
        updateSleep();
        if (!method_6113()) walk();
    }

    private void walk() {
        class_4095<class_1646> brain = method_18868();
        Optional<class_4142> memory = brain.method_46873(class_4140.field_18445);
        if (memory.isEmpty()) return;
        class_4142 walk = memory.get();
        class_2338 target = walk.method_19094().method_18989();
        class_1408 nav = method_5942();
        if (method_24515().method_10262(target) <= (double) walk.completionRange * walk.completionRange) {
            brain.method_18875(class_4140.field_18445);
            brain.method_18875(class_4140.field_19293);
            return;
        }
        boolean repath = nav.method_6357()
                ? !(lastPath != null && lastPath.finished() && !lastPath.method_21655() && target.equals(lastPath.target)
                        && field_6012 - lastPathAge < RETRY_TICKS)
                : !target.equals(nav.pathTarget());
        if (!repath) return;
        // One block short of the range, so the walk ends strictly inside it (isWithinDistance is strict).
        class_11 path = nav.method_6348(target, Math.max(0, walk.completionRange - 1));
        if (path != null) {
            nav.method_6334(path, walk.speed);
            lastPath = path;
            lastPathAge = field_6012;
        }
        if (path != null && path.method_21655()) brain.method_18875(class_4140.field_19293);
        else if (brain.method_46873(class_4140.field_19293).isEmpty()) {
            brain.method_18878(class_4140.field_19293, method_37908().method_8510());
        }
    }

    /** At night lie down in the HOME bed when beside it; wake by day, or when that bed is gone. */
    private void updateSleep() {
        class_1937 w = method_37908();
        class_2338 bed = method_18868().method_46873(class_4140.field_18438)
                .filter(g -> g.comp_2207().equals(w.method_27983()))
                .map(class_4208::comp_2208)
                .filter(p -> isBedHead(w.method_8320(p)))
                .orElse(null);
        if (sleepingAt != null && (!w.method_23886() || !sleepingAt.equals(bed))) {
            class_2680 s = w.method_8320(sleepingAt);
            if (isBedHead(s)) w.setBlockState(sleepingAt, s.with(class_2244.field_9968, false));
            sleeping = false;
            sleepingAt = null;
        } else if (sleepingAt == null && bed != null && w.method_23886() && method_24515().method_10262(bed) <= 4
                && !w.method_8320(bed).method_11654(class_2244.field_9968)) {
            setPosition(bed.x + 0.5, bed.y + class_2244.HEIGHT, bed.z + 0.5);
            w.setBlockState(bed, w.method_8320(bed).with(class_2244.field_9968, true));
            sleeping = true;
            sleepingAt = bed;
            method_5942().clear();
        }
    }

    private static boolean isBedHead(class_2680 s) {
        return s.method_26164(class_3481.field_16443) && s.method_28498(class_2244.field_9967)
                && s.method_11654(class_2244.field_9967) == class_2742.field_12560;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Saved as a bare profession name under this key; Minecraft's villager stores its
        // profession, type and level together in one villager-data compound.
        nbt.method_10582("Profession", data.method_16924().name);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("Profession")) setProfession(class_3852.byName(nbt.method_10558("Profession")));
    }
}
