// Stand-in for Minecraft's navigation type (class_10): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

public enum class_10 {
    /**
     * Only LAND exists in this stub; Minecraft's navigation type also has WATER and AIR.
     */
    field_50 // LAND
}
