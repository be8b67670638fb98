// Stand-in for Minecraft's point-of-interest type (class_4158): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public final class class_4158 {
    final String id;
    final int tickets;

    class_4158(String id, int tickets) {
        this.id = id;
        this.tickets = tickets;
    }

    @Override
    public String toString() { return id; }
}
