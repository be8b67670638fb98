// Stand-in for Minecraft's NBT element (class_2520): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

/** Any NBT value; the compound is the only kind the mod nests. */
public interface class_2520 {
}
