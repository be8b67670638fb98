// Stand-in for Minecraft's bed part (class_2742): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public enum class_2742 {
    field_12560, // HEAD
    FOOT
}
