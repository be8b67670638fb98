/*
 * Keeps one health record per anchor type, and each record is tied to the position most recently
 * synced for that type; syncing a different position resets the record to defaults. Failures lower
 * health by at least 4 points, and once health is at or below 30 they start a 900-tick cooldown.
 * Successes raise health by 10 and clear the cooldown once health is above 30. tick counts down
 * cooldowns and, every 400 accumulated ticks, moves each record that is not cooling down one point
 * back up toward 70. Queries only answer for the stored position and return neutral defaults for
 * any other position, and the records are saved to and loaded from a compound keyed by type name.
 */
package com.talvito.villagerai.navigation;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Tracks recent outcomes for navigation approach anchors.
 * Health slowly recovers toward the default over time so anchors do not
 * stay penalised after a temporary pathing mistake.
 */
public class AnchorHealthTracker {

    /**
     * Starting and reset health, and the score reported for an unknown anchor; passive recovery
     * climbs back up to this value but never past it.
     */
    private static final int DEFAULT_HEALTH = 70;
    private static final int MAX_HEALTH = 100;
    /**
     * Health at or below this value counts as unhealthy, and a failure that leaves health here
     * starts the cooldown.
     */
    private static final int UNHEALTHY_THRESHOLD = 30;
    /**
     * While this cooldown runs, isUnhealthy reports true whatever the health is, and passive
     * recovery is paused for that record.
     */
    private static final int FAILURE_COOLDOWN_TICKS = 900;
    private static final int PASSIVE_RECOVERY_INTERVAL_TICKS = 400;

    /**
     * Holds at most one record per anchor type, so each type tracks only its latest position and
     * the previous position's history is lost when it changes.
     */
    private final EnumMap<TaskData.AnchorType, AnchorStatus> statuses = new EnumMap<>(TaskData.AnchorType.class);
    /**
     * Counts ticks since the last passive recovery step; this one counter is shared by all
     * records.
     */
    private int passiveRecoveryTicks;

    /**
     * Binds the type's record to pos. Syncing the same position keeps the history, while a
     * different position wipes it, so counts from an old anchor never carry over. UNKNOWN or null
     * input is ignored.
     */
    public void syncAnchor(TaskData.AnchorType type, class_2338 pos) {
        if (type == TaskData.AnchorType.UNKNOWN || pos == null) {
            return;
        }

        AnchorStatus status = getOrCreate(type);
        if (!pos.equals(status.pos)) {
            status.pos = pos;
            status.health = DEFAULT_HEALTH;
            status.recentFailures = 0;
            status.recentSuccesses = 0;
            status.cooldownTicks = 0;
            status.lastAccessPos = null;
            status.lastFailureReason = "none";
        }
    }

    /**
     * Example: three calls with ticks=150 give 150, 300 and then 450; at 450 the counter reaches
     * 400, so that call recovers and the counter resets to 0, dropping the extra 50. A cooldown of
     * 100 is clamped to 0 by that call, and the same call can then recover that record.
     */
    public void tick(int ticks) {
        passiveRecoveryTicks += ticks;
        boolean recover = passiveRecoveryTicks >= PASSIVE_RECOVERY_INTERVAL_TICKS;
        if (recover) {
            passiveRecoveryTicks = 0;
        }

        for (AnchorStatus status : statuses.values()) {
            if (status.cooldownTicks > 0) {
                status.cooldownTicks = Math.max(0, status.cooldownTicks - ticks);
            }
            // Only records below 70 are lifted, so health raised above 70 by successes stays where
            // it is.
            if (recover && status.cooldownTicks == 0 && status.health < DEFAULT_HEALTH) {
                status.health++;
            }
        }
    }

    /**
     * Returns whether the anchor counts as unhealthy after this failure. Syncing first means a
     * failure at a new position is applied to a fresh record starting at 70.
     */
    public boolean recordFailure(class_1646 villager, TaskData.AnchorType type, class_2338 pos,
                                 String reason, int weight) {
        if (type == TaskData.AnchorType.UNKNOWN || pos == null) {
            return false;
        }

        syncAnchor(type, pos);
        AnchorStatus status = getOrCreate(type);
        int previousHealth = status.health;
        // Example: weight 0 gives a penalty of 4, weight 1 gives 8 and weight 3 gives 24. Starting
        // at 70, two failures of weight 3 leave 46 and then 22, and 22 starts the cooldown and
        // triggers the warning below.
        int penalty = Math.max(4, weight * 8);
        status.health = Math.max(0, status.health - penalty);
        // A weight of zero or less still counts as one failure.
        status.recentFailures += Math.max(1, weight);
        status.recentSuccesses = Math.max(0, status.recentSuccesses - 1);
        status.lastFailureReason = reason;
        if (status.health <= UNHEALTHY_THRESHOLD) {
            // Math.max keeps any longer cooldown already running, so a failure can extend the
            // cooldown but never shorten it.
            status.cooldownTicks = Math.max(status.cooldownTicks, FAILURE_COOLDOWN_TICKS);
        }

        // Warns only on the failure that crosses the threshold; later failures while already
        // unhealthy are logged at debug level.
        if (previousHealth > UNHEALTHY_THRESHOLD && status.health <= UNHEALTHY_THRESHOLD) {
            VillagerDiagnostics.warn(villager, "Anchor health dropped below threshold: " + describe(type, status));
        } else {
            VillagerDiagnostics.debug(villager, "Anchor failure recorded: " + describe(type, status));
        }
        return isUnhealthy(type, pos);
    }

    /**
     * Only syncs the position, which may reset the record if the position moved, and logs the
     * danger; health, counts and cooldown are left unchanged.
     */
    public void recordTransientDanger(class_1646 villager, TaskData.AnchorType type, class_2338 pos,
                                      String reason) {
        if (type == TaskData.AnchorType.UNKNOWN || pos == null) {
            return;
        }

        syncAnchor(type, pos);
        VillagerDiagnostics.debug(villager, "Transient anchor danger noted without changing health: "
            + type + " pos=" + pos + " reason=" + reason);
    }

    /**
     * Example: health 25 with a 600-tick cooldown becomes 35, which clears the cooldown and logs
     * the recovery at info level. Health 15 becomes 25, which is still unhealthy, so the cooldown
     * keeps running.
     */
    public void recordSuccess(class_1646 villager, TaskData.AnchorType type, class_2338 pos, class_2338 accessPos) {
        if (type == TaskData.AnchorType.UNKNOWN || pos == null) {
            return;
        }

        syncAnchor(type, pos);
        AnchorStatus status = getOrCreate(type);
        int previousHealth = status.health;
        status.health = Math.min(MAX_HEALTH, status.health + 10);
        status.recentSuccesses++;
        // One success removes two recent failures, with a floor of zero.
        status.recentFailures = Math.max(0, status.recentFailures - 2);
        // Overwrites the previous access position with the value given, even when it is null.
        status.lastAccessPos = accessPos;
        if (status.health > UNHEALTHY_THRESHOLD) {
            status.cooldownTicks = 0;
        }

        if (previousHealth <= UNHEALTHY_THRESHOLD && status.health > UNHEALTHY_THRESHOLD) {
            VillagerDiagnostics.info(villager, "Anchor recovered to healthy state: " + describe(type, status));
        } else if (previousHealth < status.health) {
            VillagerDiagnostics.debug(villager, "Anchor success recorded: " + describe(type, status));
        }
    }

    /**
     * Only a record bound to this exact position can be unhealthy; a missing record or a different
     * position reads as healthy.
     */
    public boolean isUnhealthy(TaskData.AnchorType type, class_2338 pos) {
        if (type == TaskData.AnchorType.UNKNOWN || pos == null) {
            return false;
        }
        AnchorStatus status = statuses.get(type);
        return status != null
            && pos.equals(status.pos)
            && (status.health <= UNHEALTHY_THRESHOLD || status.cooldownTicks > 0);
    }

    public Optional<class_2338> getLastAccessPoint(TaskData.AnchorType type, class_2338 pos) {
        AnchorStatus status = statuses.get(type);
        if (status == null || pos == null || !pos.equals(status.pos) || status.lastAccessPos == null) {
            return Optional.empty();
        }
        return Optional.of(status.lastAccessPos);
    }

    /**
     * An unknown or mismatched position scores the default of 70, so callers treat it as neutral
     * rather than good or bad.
     */
    public int getScore(TaskData.AnchorType type, class_2338 pos) {
        AnchorStatus status = statuses.get(type);
        if (status == null || pos == null || !pos.equals(status.pos)) {
            return DEFAULT_HEALTH;
        }
        return status.health;
    }

    public int getCooldownTicks(TaskData.AnchorType type, class_2338 pos) {
        AnchorStatus status = statuses.get(type);
        if (status == null || pos == null || !pos.equals(status.pos)) {
            return 0;
        }
        return status.cooldownTicks;
    }

    public int getRecentFailures(TaskData.AnchorType type, class_2338 pos) {
        AnchorStatus status = statuses.get(type);
        if (status == null || pos == null || !pos.equals(status.pos)) {
            return 0;
        }
        return status.recentFailures;
    }

    public int getRecentSuccesses(TaskData.AnchorType type, class_2338 pos) {
        AnchorStatus status = statuses.get(type);
        if (status == null || pos == null || !pos.equals(status.pos)) {
            return 0;
        }
        return status.recentSuccesses;
    }

    /**
     * Records without a position are skipped. A null last access position is simply not written,
     * and readBlockPos reads the missing key back as null.
     */
    public void writeToNBT(class_2487 compound) {
        for (Map.Entry<TaskData.AnchorType, AnchorStatus> entry : statuses.entrySet()) {
            AnchorStatus status = entry.getValue();
            if (status.pos == null) {
                continue;
            }
            class_2487 statusCompound = new class_2487();
            writeBlockPos(statusCompound, "Pos", status.pos);
            writeBlockPos(statusCompound, "LastAccessPos", status.lastAccessPos);
            statusCompound.method_10569("Health", status.health);
            statusCompound.method_10569("RecentFailures", status.recentFailures);
            statusCompound.method_10569("RecentSuccesses", status.recentSuccesses);
            statusCompound.method_10569("CooldownTicks", status.cooldownTicks);
            statusCompound.method_10582("LastFailureReason", status.lastFailureReason);
            compound.method_10566(entry.getKey().name(), statusCompound);
        }
    }

    /**
     * Clears first, so types missing from the compound lose their records. The passive recovery
     * counter is left as it is, and entries without a readable Pos are skipped.
     */
    public void readFromNBT(class_2487 compound) {
        statuses.clear();
        for (TaskData.AnchorType type : TaskData.AnchorType.values()) {
            if (type == TaskData.AnchorType.UNKNOWN || !compound.method_10545(type.name())) {
                continue;
            }
            class_2487 statusCompound = compound.method_10562(type.name());
            class_2338 pos = readBlockPos(statusCompound, "Pos");
            if (pos == null) {
                continue;
            }
            AnchorStatus status = getOrCreate(type);
            status.pos = pos;
            status.lastAccessPos = readBlockPos(statusCompound, "LastAccessPos");
            status.health = statusCompound.method_10550("Health");
            status.recentFailures = statusCompound.method_10550("RecentFailures");
            status.recentSuccesses = statusCompound.method_10550("RecentSuccesses");
            status.cooldownTicks = statusCompound.method_10550("CooldownTicks");
            status.lastFailureReason = statusCompound.method_10558("LastFailureReason");
        }
    }

    /**
     * Also resets the shared recovery counter, so the next recovery step needs a full 400 ticks.
     */
    public void clear() {
        statuses.clear();
        passiveRecoveryTicks = 0;
    }

    /**
     * Example output: "anchorHealth(A=46/fail=3/cool=0/reason=x)", or "anchorHealth(none)" when no
     * record has a position.
     */
    public String debugSummary() {
        StringBuilder builder = new StringBuilder("anchorHealth(");
        boolean first = true;
        for (Map.Entry<TaskData.AnchorType, AnchorStatus> entry : statuses.entrySet()) {
            AnchorStatus status = entry.getValue();
            if (status.pos == null) {
                continue;
            }
            if (!first) {
                builder.append(" ");
            }
            first = false;
            builder.append(entry.getKey().name())
                .append("=")
                .append(status.health)
                .append("/fail=")
                .append(status.recentFailures)
                .append("/cool=")
                .append(status.cooldownTicks)
                .append("/reason=")
                .append(status.lastFailureReason);
        }
        if (first) {
            builder.append("none");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Creates a default record (health 70, reason "none", no position) the first time a type is
     * seen.
     */
    private AnchorStatus getOrCreate(TaskData.AnchorType type) {
        return statuses.computeIfAbsent(type, ignored -> new AnchorStatus());
    }

    private String describe(TaskData.AnchorType type, AnchorStatus status) {
        return type + " pos=" + status.pos
            + " score=" + status.health
            + " failures=" + status.recentFailures
            + " successes=" + status.recentSuccesses
            + " cooldown=" + status.cooldownTicks
            + " reason=" + status.lastFailureReason;
    }

    private void writeBlockPos(class_2487 compound, String key, class_2338 pos) {
        if (pos == null) {
            return;
        }
        // Stores the three coordinates in order as one int array, which readBlockPos reads back by
        // index.
        compound.method_10539(key, new int[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
    }

    private class_2338 readBlockPos(class_2487 compound, String key) {
        if (!compound.method_10545(key)) {
            return null;
        }
        int[] pos = compound.method_10561(key);
        // An array shorter than three is treated as missing, and any entries after the third are
        // ignored.
        if (pos.length < 3) {
            return null;
        }
        return new class_2338(pos[0], pos[1], pos[2]);
    }

    /**
     * A mutable record owned by the tracker; its fields are changed in place by the methods above.
     */
    private static class AnchorStatus {
        private class_2338 pos;
        private class_2338 lastAccessPos;
        private int health = DEFAULT_HEALTH;
        private int recentFailures;
        private int recentSuccesses;
        private int cooldownTicks;
        private String lastFailureReason = "none";
    }
}
