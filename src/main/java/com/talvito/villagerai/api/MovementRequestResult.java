/*
 * Outcome of a movement request. Deferred and rejected results both carry accepted=false and
 * differ only by the reason text the caller passes in.
 */
package com.talvito.villagerai.api;

public record MovementRequestResult(boolean accepted, String reason) {
    public static MovementRequestResult accepted(String reason) {
        return new MovementRequestResult(true, reason);
    }

    public static MovementRequestResult deferred(String reason) {
        return new MovementRequestResult(false, reason);
    }

    public static MovementRequestResult rejected(String reason) {
        return new MovementRequestResult(false, reason);
    }
}
