package com.talvito.villagerai.mixin;

import com.talvito.villagerai.util.VillagerDiagnostics;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1646;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to track villager pathfinding failures.
 * Logs a warning when repeated path stops reach the failure threshold.
 */
@Mixin(targets = "net.minecraft.class_1408") // PathNavigation
public abstract class PathNavigationMixin {

    @Shadow
    @Final
    protected class_1308 field_6684; // navigating mob

    private int pathfindFailureCount = 0;
    private long lastNavigationTickTime = 0;
    private static final int PATH_FAILURE_THRESHOLD = 3;
    private static final long PATHFIND_TIMEOUT_MS = 1000; // 1 second

    /**
     * Reset the failure count when navigation has not ticked within the timeout.
     */
    @Inject(method = "method_6360", at = @At("HEAD")) // tick
    private void onPathTick(CallbackInfo ci) {
        if (!isVillagerNavigation()) return;

        long now = System.currentTimeMillis();
        // A gap longer than one second since the last tick counts as idle, so stops from before a
        // pause never add up with stops after it.
        if (now - lastNavigationTickTime > PATHFIND_TIMEOUT_MS) {
            // Reset failure count after timeout
            if (pathfindFailureCount > 0) {
                VillagerDiagnostics.debug(field_6684, "Path timeout expired - resetting failure count from " + pathfindFailureCount);
            }
            pathfindFailureCount = 0;
        }
        // Updated on every villager tick, so the timeout measures time since the last tick, not
        // since the first failure.
        lastNavigationTickTime = now;
    }

    /**
     * Track when a path is stopped.
     */
    @Inject(method = "method_6340", at = @At("HEAD")) // stop
    private void onPathStop(CallbackInfo ci) {
        if (!isVillagerNavigation()) return;

        pathfindFailureCount++;
        VillagerDiagnostics.debug(field_6684, "Path stopped - Failure count: " + pathfindFailureCount + "/" + PATH_FAILURE_THRESHOLD);

        // Uses >= so the warning repeats on every further stop until a tick timeout or a new path
        // resets the count; at 3 it fires on the third stop.
        if (pathfindFailureCount >= PATH_FAILURE_THRESHOLD) {
            VillagerDiagnostics.warn(field_6684, "PATH FAILURE THRESHOLD REACHED (" + pathfindFailureCount + ") - Recovery may expand route search");
        }
    }

    /**
     * Track successful path start to reset failure counter.
     */
    @Inject(method = "method_6334", at = @At("RETURN")) // startMovingAlong
    private void onStartMovingAlong(class_11 path, double speed, CallbackInfoReturnable<Boolean> cir) {
        if (!isVillagerNavigation() || !cir.getReturnValueZ()) return;

        // Only logs when there was something to clear, keeping debug output quiet for routine path
        // starts.
        if (pathfindFailureCount > 0) {
            VillagerDiagnostics.debug(field_6684, "New path accepted - Resetting failure count from " + pathfindFailureCount);
        }
        pathfindFailureCount = 0;
    }

    /**
     * Counting is limited to navigation owned by a class_1646, so other mobs leave the counters
     * untouched.
     */
    private boolean isVillagerNavigation() {
        return field_6684 instanceof class_1646;
    }
}
