// Stand-in for Minecraft's door half (class_2756): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public enum class_2756 {
    field_12609, // UPPER
    LOWER
}
