// Stand-in for Minecraft's move control (class_1335): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.List;

/** Carries out one movement order per tick: walk toward a point, or hold still when the speed is 0. */
public final class class_1335 {
    static final double BLOCKS_PER_TICK = 0.3; // times the order's speed
    private final class_1308 mob;
    private double wantedX, wantedZ, speed;
    private boolean ordered;

    class_1335(class_1308 mob) { this.mob = mob; }

    public void method_6239(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedZ = z;
        this.speed = speed;
        this.ordered = true;
    }

    /** An order at speed 0 was given this tick: the mob stands still. */
    boolean holding() { return ordered && speed <= 0; }

    void tick() {
        mob.field_5976 = false;
        if (ordered && speed > 0 && !mob.method_6113()) {
            double dx = wantedX - mob.x, dz = wantedZ - mob.z, d = Math.hypot(dx, dz);
            double f = d <= 1e-9 ? 0 : Math.min(1, BLOCKS_PER_TICK * speed / d);
            if (f > 0 && !tryMove(dx * f, dz * f)) {
                mob.field_5976 = true;
                if (!tryMove(dx * f, 0)) tryMove(0, dz * f);
            }
        }
        ordered = false;
        if (!mob.method_6113()) {
            double ground = mob.method_37908().groundBelow(mob.method_5829(), 64);
            if (!Double.isNaN(ground) && ground < mob.y) mob.y = ground;
        }
    }

    /** Moves unless collision blocks it; climbs obstacles up to one block when there is headroom. */
    private boolean tryMove(double dx, double dz) {
        class_1937 w = mob.method_37908();
        class_238 box = mob.method_5829(), moved = box.offset(dx, 0, dz);
        List<class_238> hits = w.collisions(moved);
        if (hits.isEmpty()) {
            mob.setPosition(mob.x + dx, mob.y, mob.z + dz);
            return true;
        }
        double lift = hits.stream().mapToDouble(b -> b.maxY).max().orElse(0) - mob.y;
        // Steps up a full block without jumping, unlike Minecraft, where mobs step 0.6 and must
        // jump for more.
        if (lift > 0 && lift <= 1.0 + 1e-6 && w.collisions(box.offset(0, lift, 0)).isEmpty()
                && w.collisions(moved.offset(0, lift, 0)).isEmpty()) {
            mob.setPosition(mob.x + dx, mob.y + lift, mob.z + dz);
            return true;
        }
        return false;
    }
}
