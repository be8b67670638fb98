// Stand-in for Minecraft's world (class_1937): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Block states by position (air elsewhere), entities, clock, weather and raids. */
public class class_1937 {
    public static final class_5321<class_1937> OVERWORLD = new class_5321<>("dimension", "overworld");
    static final int MIN_Y = -64, MAX_Y = 320;
    private static final double EPS = 1e-7;

    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    final List<class_3765> raids = new ArrayList<>();
    final class_4153 poi = new class_4153(this);
    private long time, timeOfDay;
    private boolean thundering;
    private class_2338 spawnPos = new class_2338(0, 0, 0);

    public class_1937(class_5321<class_1937> key) { this.key = key; }

    public boolean method_8608() { return false; } // a server world, never a client one

    public long method_8510() { return time; }

    public long method_8532() { return timeOfDay; }

    /**
     * A fixed tick window that ignores weather; Minecraft's world counts as night once its sky
     * darkness passes a threshold, and rain and thunder also raise that darkness.
     */
    public boolean method_23886() {
        long t = Math.floorMod(timeOfDay, 24000L);
        return t >= 13000 && t < 23000;
    }

    public boolean method_8546() { return thundering; }

    /** True when no block other than fluid lies above the position, up to the build limit. */
    public boolean method_22348(class_2338 pos) {
        // Scans the block column here; Minecraft instead compares the sky-light level at the
        // position with the maximum.
        for (int y = pos.y + 1; y < MAX_Y; y++) {
            class_2680 s = method_8320(new class_2338(pos.x, y, pos.z));
            if (!s.method_26215() && s.method_26227().method_15769()) return false;
        }
        return true;
    }

    public boolean method_22340(class_2338 pos) {
        return pos.y >= MIN_Y && pos.y < MAX_Y && Math.abs(pos.x) < 30_000_000 && Math.abs(pos.z) < 30_000_000;
    }

    public class_2680 method_8320(class_2338 pos) {
        // Air at any position here; Minecraft gives void air outside the height limit.
        class_2680 s = blocks.get(pos);
        return s != null ? s : class_2246.AIR.getDefaultState();
    }

    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    public class_5321<class_1937> method_27983() { return key; }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (!e.method_31481() && type.isInstance(e) && e.method_5829().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    /** Samples the segment and tests each block's collision boxes on the way; MISS when none is crossed. */
    public class_3965 method_17742(class_3959 ctx) {
        // Samples a point every 0.1 block and always tests collision boxes, ignoring the context's
        // shape and fluid choices; Minecraft's raycast walks every block the segment crosses and
        // takes the shape from the context.
        double len = ctx.start.method_1022(ctx.end);
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        java.util.Set<class_2338> seen = new java.util.HashSet<>();
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            class_2338 cell = class_2338.method_49637(ctx.start.field_1352 + (ctx.end.field_1352 - ctx.start.field_1352) * f,
                    ctx.start.field_1351 + (ctx.end.field_1351 - ctx.start.field_1351) * f,
                    ctx.start.field_1350 + (ctx.end.field_1350 - ctx.start.field_1350) * f);
            for (class_2338 p : new class_2338[]{cell, cell.method_10074()}) {
                if (!seen.add(p)) continue;
                for (class_238 b : method_8320(p).method_26220(this, p).boxes) {
                    double t = b.offset(p.x, p.y, p.z).segmentHit(ctx.start, ctx.end);
                    if (t >= 0) {
                        class_243 hit = ctx.start.method_1031((ctx.end.field_1352 - ctx.start.field_1352) * t,
                                (ctx.end.field_1351 - ctx.start.field_1351) * t, (ctx.end.field_1350 - ctx.start.field_1350) * t);
                        return new class_3965(class_239.class_240.BLOCK, hit, p);
                    }
                }
            }
        }
        return new class_3965(class_239.class_240.field_1333, ctx.end, class_2338.method_49637(ctx.end.field_1352, ctx.end.field_1351, ctx.end.field_1350));
    }

    // ---- collision helpers for movement ----

    /** World-space collision boxes that overlap the region. */
    List<class_238> collisions(class_238 region) {
        List<class_238> out = new ArrayList<>();
        for (int x = (int) Math.floor(region.minX); x <= (int) Math.floor(region.maxX - EPS); x++) {
            for (int y = (int) Math.floor(region.minY) - 1; y <= (int) Math.floor(region.maxY - EPS); y++) {
                for (int z = (int) Math.floor(region.minZ); z <= (int) Math.floor(region.maxZ - EPS); z++) {
                    class_2338 p = new class_2338(x, y, z);
                    class_2680 s = blocks.get(p);
                    if (s == null) continue;
                    for (class_238 b : s.method_26220(this, p).boxes) {
                        class_238 w = b.offset(x, y, z);
                        if (w.intersects(region)) out.add(w);
                    }
                }
            }
        }
        return out;
    }

    /** Highest collision top at or below the box's bottom within its footprint, or NaN when none in depth. */
    double groundBelow(class_238 box, int depth) {
        double best = Double.NaN;
        for (class_238 b : collisions(new class_238(box.minX, box.minY - depth, box.minZ, box.maxX, box.minY + EPS, box.maxZ))) {
            if (b.maxY <= box.minY + EPS && (Double.isNaN(best) || b.maxY > best)) best = b.maxY;
        }
        return best;
    }

    // ---- host-only members ----

    public void setBlockState(class_2338 pos, class_2680 state) {
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        poi.update(pos, state);
    }

    public void spawnEntity(class_1297 entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public List<class_1297> getEntities() { return entities; }

    public void tick() {
        time++;
        timeOfDay++;
        for (class_1297 e : new ArrayList<>(entities)) {
            if (e.method_5805() && !e.method_31481()) e.tick();
        }
    }

    public void setTimeOfDay(long t) { timeOfDay = t; }

    public void setThundering(boolean t) { thundering = t; }

    public void startRaid(class_2338 center, int radius) { raids.add(new class_3765(center, radius)); }

    public class_2338 getSpawnPos() { return spawnPos; }

    public void setSpawnPos(class_2338 pos) { spawnPos = pos; }

    public void placeBed(class_2338 foot, class_2350 facing) {
        class_2680 bed = class_2246.RED_BED.getDefaultState().with(class_2383.field_11177, facing);
        setBlockState(foot, bed.with(class_2244.field_9967, class_2742.FOOT));
        setBlockState(foot.method_10093(facing), bed.with(class_2244.field_9967, class_2742.field_12560));
    }

    public void placeDoor(class_2338 lower, class_2248 door, boolean open) {
        class_2680 s = door.getDefaultState().with(class_2323.field_10945, open);
        setBlockState(lower, s.with(class_2323.field_10946, class_2756.LOWER));
        setBlockState(lower.method_10084(), s.with(class_2323.field_10946, class_2756.field_12609));
    }

    public void fill(class_2338 from, class_2338 to, class_2680 state) {
        for (int x = Math.min(from.x, to.x); x <= Math.max(from.x, to.x); x++)
            for (int y = Math.min(from.y, to.y); y <= Math.max(from.y, to.y); y++)
                for (int z = Math.min(from.z, to.z); z <= Math.max(from.z, to.z); z++)
                    setBlockState(new class_2338(x, y, z), state);
    }
}
