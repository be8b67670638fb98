// Stand-in for Minecraft's block position (class_2338): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338 method_10062() { return this; }

    class_2338 add(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10084() { return add(0, 1, 0); }

    public class_2338 method_10086(int n) { return add(0, n, 0); }

    public class_2338 method_10074() { return add(0, -1, 0); }

    public class_2338 method_10087(int n) { return add(0, -n, 0); }

    public class_2338 method_10093(class_2350 dir) { return add(dir.dx, dir.dy, dir.dz); }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Every position of the box around center, lazily, in shells of growing Manhattan distance d:
     * dx rises from -min(rx,d); for each dx, dy rises from -min(ry,d-|dx|); |dz| = d-|dx|-|dy|
     * (skipped beyond rz), +dz before -dz.
     */
    public static Iterable<class_2338> method_25996(class_2338 center, int rx, int ry, int rz) {
        // Yields a new position at each step here; Minecraft's version reuses one mutable
        // position, so results kept there must be made immutable first.
        return () -> new Iterator<>() {
            final int maxD = rx + ry + rz;
            int d = 0, dx = 0, dxMax = 0, dy = 0, dyMax = 0, pendingZ = 0;
            boolean pendingNeg = false;
            class_2338 next = compute();

            private class_2338 compute() {
                while (true) {
                    if (pendingNeg) {
                        pendingNeg = false;
                        return center.add(dx, dy - 1, -pendingZ);
                    }
                    if (dy > dyMax) {
                        if (++dx > dxMax) {
                            if (++d > maxD) return null;
                            dxMax = Math.min(rx, d);
                            dx = -dxMax;
                        }
                        dyMax = Math.min(ry, d - Math.abs(dx));
                        dy = -dyMax;
                        continue;
                    }
                    int cy = dy++;
                    int dz = d - Math.abs(dx) - Math.abs(cy);
                    if (dz > rz) continue;
                    if (dz != 0) {
                        pendingNeg = true;
                        pendingZ = dz;
                    }
                    return center.add(dx, cy, dz);
                }
            }

            public boolean hasNext() { return next != null; }

            public class_2338 next() {
                if (next == null) throw new NoSuchElementException();
                class_2338 result = next;
                next = compute();
                return result;
            }
        };
    }
}
