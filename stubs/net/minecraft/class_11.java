// Stand-in for Minecraft's path (class_11): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.List;

/** Standable feet cells from the start to the last node, and the index of the node being walked to. */
public final class class_11 {
    final List<class_2338> nodes;
    final class_2338 target;
    private final boolean reaches;
    int index;

    class_11(List<class_2338> nodes, class_2338 target, boolean reaches) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reaches = reaches;
    }

    public int method_38() { return nodes.size(); }

    public int method_39() { return index; }

    public boolean method_21655() { return reaches; }

    boolean finished() { return index >= nodes.size(); }

    @Override
    public String toString() {
        return "path(" + index + "/" + nodes.size() + " to " + target + (reaches ? ", reaches" : ", partial") + ")";
    }
}
