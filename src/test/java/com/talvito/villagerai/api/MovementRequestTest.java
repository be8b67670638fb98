/*
 * Checks how the MovementRequest constructor repairs each missing or out-of-range field, and that
 * the simple factory refuses a null target.
 */
package com.talvito.villagerai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** The request record's normalisation rules, which every submit rests on. */
class MovementRequestTest {
    @Test
    void blankAndOutOfRangeFieldsAreNormalised() {
        // Trace: the blank requester becomes unknown, the null type CUSTOM_POINT, the null
        // priority NORMAL, duration 0 becomes 300, speed 2.0 is capped to 1.0, range -4 is
        // replaced by 2, and the empty reason is taken from the type's name.
        MovementRequest request = new MovementRequest(" ", null, new class_2338(1, 2, 3), null, 0, false, true, 2.0F, -4, "");
        assertEquals("unknown", request.requesterModId());
        assertEquals(MovementTargetType.CUSTOM_POINT, request.targetType());
        assertEquals(MovementPriority.NORMAL, request.priority());
        assertEquals(300, request.durationTicks());
        assertEquals(1.0F, request.speed());
        assertEquals(2, request.completionRange());
        assertEquals("custom_point", request.reason());

        assertEquals(0.25F, new MovementRequest("m", MovementTargetType.HOME, new class_2338(0, 0, 0), null, 5, false, true, 0.1F, 3, "r").speed());
        // Zero speed counts as unset and gets 0.55, unlike 0.1, which is raised to the 0.25 floor.
        assertEquals(0.55F, new MovementRequest("m", MovementTargetType.HOME, new class_2338(0, 0, 0), null, 5, false, true, 0.0F, 3, "r").speed());
    }

    @Test
    void nullTargetIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> MovementRequest.simple("othermod", MovementTargetType.MEETING_POINT, null, "t"));
    }
}
