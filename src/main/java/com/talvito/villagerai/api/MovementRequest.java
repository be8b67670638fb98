/*
 * Immutable description of where an external mod wants a villager to walk. The compact constructor
 * normalizes each field so consumers never see a null or out-of-range value. A null target
 * position is the only input it refuses.
 */
package com.talvito.villagerai.api;

import net.minecraft.class_2338;

public record MovementRequest(
        String requesterModId,
        MovementTargetType targetType,
        class_2338 targetPos,
        MovementPriority priority,
        int durationTicks,
        boolean allowedDuringPanic,
        boolean skipDuringSevereCrowding,
        float speed,
        int completionRange,
        String reason
) {
    private static final int DEFAULT_DURATION_TICKS = 300;
    private static final float DEFAULT_SPEED = 0.55F;
    private static final int DEFAULT_COMPLETION_RANGE = 2;

    /**
     * Non-positive numbers fall back to the defaults before clamping. For example, speed 0 becomes
     * 0.55, 2.0 becomes 1.0, 0.1 becomes 0.25, and completionRange -3 becomes 2.
     */
    public MovementRequest {
        requesterModId = requesterModId == null || requesterModId.isBlank() ? "unknown" : requesterModId;
        targetType = targetType == null ? MovementTargetType.CUSTOM_POINT : targetType;
        if (targetPos == null) {
            throw new IllegalArgumentException("targetPos cannot be null");
        }
        targetPos = targetPos.method_10062();
        priority = priority == null ? MovementPriority.NORMAL : priority;
        durationTicks = durationTicks <= 0 ? DEFAULT_DURATION_TICKS : durationTicks;
        speed = Math.max(0.25F, Math.min(speed <= 0.0F ? DEFAULT_SPEED : speed, 1.0F));
        completionRange = Math.max(1, completionRange <= 0 ? DEFAULT_COMPLETION_RANGE : completionRange);
        // Runs after targetType is defaulted, so a missing reason for a SHELTER request becomes
        // "shelter" and for a null type "custom_point".
        reason = reason == null || reason.isBlank() ? targetType.name().toLowerCase() : reason;
    }

    /**
     * Shortcut with NORMAL priority and default duration, speed and range; the request is not
     * allowed during panic and is skipped under severe crowding.
     */
    public static MovementRequest simple(String requesterModId, MovementTargetType targetType, class_2338 targetPos, String reason) {
        return new MovementRequest(
                requesterModId,
                targetType,
                targetPos,
                MovementPriority.NORMAL,
                DEFAULT_DURATION_TICKS,
                false,
                true,
                DEFAULT_SPEED,
                DEFAULT_COMPLETION_RANGE,
                reason
        );
    }
}
