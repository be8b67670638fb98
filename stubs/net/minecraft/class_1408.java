// Stand-in for Minecraft's entity navigation (class_1408): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Grid A* over standable cells, and following the current path node by node. */
public class class_1408 {
    static final double FOLLOW_RANGE = 48;
    static final int MAX_DROP = 3;
    protected final class_1308 field_6684;
    private class_11 path;
    private double speed;
    private float rangeMultiplier = 1;

    class_1408(class_1308 mob) { this.field_6684 = mob; }

    public class_11 method_6345() { return path; }

    public void method_6340() { path = null; }

    public boolean method_6357() { return path == null || path.finished(); }

    public void method_23964(float multiplier) { rangeMultiplier = multiplier; }

    public void method_23965() { rangeMultiplier = 1; }

    public boolean method_6334(class_11 newPath, double speed) {
        this.path = newPath;
        this.speed = speed;
        return newPath != null;
    }

    /** Steers the mob to the current node, skipping nodes already reached; the move control then moves it. */
    public void method_6360() {
        class_1335 move = field_6684.method_5962();
        advance();
        if (path != null && !move.holding() && !field_6684.method_6113()) {
            class_2338 node = path.nodes.get(path.index);
            move.method_6239(node.x + 0.5, node.y, node.z + 0.5, speed);
        }
        move.tick();
        advance();
    }

    private void advance() {
        while (path != null && !path.finished()) {
            class_2338 node = path.nodes.get(path.index);
            // A node counts as reached only when the mob stands within 0.001 of its centre.
            // Minecraft accepts a margin tied to the mob's width.
            if (Math.abs(field_6684.x - (node.x + 0.5)) > 1e-3 || Math.abs(field_6684.z - (node.z + 0.5)) > 1e-3) return;
            path.index++;
        }
        path = null;
    }

    class_2338 pathTarget() { return path == null ? null : path.target; }

    /** Drops the path without a stop (a mob lying down). */
    void clear() { path = null; }

    /**
     * A path from the mob's cell toward target: full when its last node lies within distance of the target,
     * otherwise to the closest node reached within the search range; null when nothing is reachable.
     */
    public class_11 method_6348(class_2338 target, int distance) {
        Grid grid = new Grid(field_6684.method_37908());
        class_2338 feet = field_6684.method_24515(), start = null;
        for (class_2338 c : List.of(feet, feet.method_10084(), feet.method_10074())) {
            if (grid.standable(c)) {
                start = c;
                break;
            }
        }
        if (start == null || target == null) return null;
        // The range is 48 for every mob here. Minecraft reads it from the mob's follow-range
        // attribute.
        double range = FOLLOW_RANGE * rangeMultiplier, reach = (double) distance * distance;
        int maxNodes = (int) (range * 64);
        Map<class_2338, class_2338> parent = new HashMap<>();
        Map<class_2338, Double> cost = new HashMap<>();
        Set<class_2338> closed = new HashSet<>();
        PriorityQueue<Node> open = new PriorityQueue<>();
        cost.put(start, 0.0);
        open.add(new Node(start, 0, estimate(start, target)));
        class_2338 best = start;
        boolean reaches = false;
        while (!open.isEmpty() && closed.size() < maxNodes) {
            class_2338 cur = open.poll().pos;
            if (!closed.add(cur)) continue;
            if (cur.method_10262(target) < best.method_10262(target)) best = cur;
            if (cur.method_10262(target) <= reach) {
                best = cur;
                reaches = true;
                break;
            }
            for (class_2338 n : grid.neighbours(cur)) {
                if (closed.contains(n) || n.method_10262(start) > range * range) continue;
                double g = cost.get(cur) + 1 + Math.abs(n.y - cur.y) * 0.5;
                if (g < cost.getOrDefault(n, Double.MAX_VALUE)) {
                    cost.put(n, g);
                    parent.put(n, cur);
                    open.add(new Node(n, g, estimate(n, target)));
                }
            }
        }
        if (!reaches && closed.size() <= 1) return null;
        List<class_2338> nodes = new ArrayList<>();
        for (class_2338 p = best; p != null; p = parent.get(p)) nodes.add(p);
        Collections.reverse(nodes);
        return new class_11(nodes, target, reaches);
    }

    /** Lower bound of the remaining cost: each move covers one block sideways and costs 0.5 per block climbed or dropped. */
    private static double estimate(class_2338 p, class_2338 target) {
        return Math.abs(p.x - target.x) + Math.abs(p.z - target.z) + 0.5 * Math.abs(p.y - target.y);
    }

    /** Open node ordered by cost so far plus estimate; ties go to the node nearer the target. */
    private record Node(class_2338 pos, double g, double h) implements Comparable<Node> {
        public int compareTo(Node o) {
            int c = Double.compare(g + h, o.g + o.h);
            return c != 0 ? c : Double.compare(h, o.h);
        }
    }

    /** The world seen as cells for one search, with passability remembered per cell. */
    private static final class Grid {
        private final class_1937 w;
        private final Map<class_2338, Boolean> passable = new HashMap<>();

        Grid(class_1937 w) { this.w = w; }

        /** Cardinal moves: level, one step up (with headroom), or a drop of up to MAX_DROP blocks. */
        List<class_2338> neighbours(class_2338 c) {
            List<class_2338> out = new ArrayList<>(4);
            for (class_2350 dir : class_2350.class_2353.field_11062) {
                class_2338 n = c.method_10093(dir);
                if (standable(n)) {
                    out.add(n);
                } else if (standable(n.method_10084())) {
                    if (passable(c.method_10086(2))) out.add(n.method_10084());
                } else if (passable(n) && passable(n.method_10084())) {
                    for (int k = 1; k <= MAX_DROP; k++) {
                        class_2338 m = n.method_10087(k);
                        if (standable(m)) {
                            out.add(m);
                            break;
                        }
                        if (!passable(m)) break;
                    }
                }
            }
            return out;
        }

        /** Feet and head passable, floor solid and not a fence, wall or closed trapdoor. */
        boolean standable(class_2338 p) {
            return passable(p) && passable(p.method_10084()) && floor(p.method_10074());
        }

        /** No collision shape (open doors and trapdoors have none). */
        boolean passable(class_2338 p) {
            return passable.computeIfAbsent(p, q -> w.method_8320(q).method_26220(w, q).method_1110());
        }

        boolean floor(class_2338 p) {
            class_2680 s = w.method_8320(p);
            return !passable(p) && !s.method_26164(class_3481.field_16584) && !s.method_26164(class_3481.field_15504)
                    && !(s.method_26164(class_3481.field_15487) && !s.method_11654(class_2323.field_10945));
        }
    }
}
