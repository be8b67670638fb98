/*
 * Ranks movement requests from lowest to highest; canReplace compares them by declaration order.
 */
package com.talvito.villagerai.api;

public enum MovementPriority {
    LOW,
    NORMAL,
    URGENT,
    PANIC_SAFE;

    /**
     * Equal rank may replace, so a newer request of the same priority wins; any priority replaces
     * a missing one.
     */
    public boolean canReplace(MovementPriority existing) {
        return existing == null || this.ordinal() >= existing.ordinal();
    }
}
