/*
 * Keeps a bounded in-memory list of navigation hints, each tied to a position and a target:
 * positions where access to a target succeeded, connector blocks found around those positions, and
 * origins of failed approaches. recordSuccessfulAccess and recordFailedApproach merge outcomes
 * into the list through upsert, and tick must be called to age and decay the hints. scoreCandidate
 * turns nearby, fresh hints into a score offset that access and connector hints lower and failed
 * approaches raise, while getBestAccessHint returns the strongest access position for a target.
 * The list is written to and read back from a compound tag under index-based keys.
 */
package com.talvito.villagerai.navigation;

import com.talvito.villagerai.util.VillagerDiagnostics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3481;

public class VillageTopologyMemory {
    /**
     * Upper bound on stored hints. trimHints enforces it after each new hint, and readFromNBT
     * never reads more indices than this.
     */
    private static final int MAX_HINTS = 18;
    /**
     * 20 * 60 * 10 = 12000 ticks. tick drops older hints, and scoreCandidate gives a hint at this
     * age zero freshness.
     */
    private static final int HINT_TTL_TICKS = 20 * 60 * 10;
    /**
     * sameTarget treats targets within this distance as one target, so hints for neighbouring
     * target blocks reinforce each other.
     */
    private static final double SAME_TARGET_DISTANCE = 8.0D;
    /**
     * A hint only changes the score of candidates within this distance of its position.
     */
    private static final double HINT_EFFECT_RADIUS = 4.0D;

    private final List<TopologyHint> hints = new ArrayList<>();

    /**
     * ticks is the step added to every hint's age. Strength drops by one only when the age lands
     * exactly on a multiple of 200. With a step of 20 from age 0, that happens every tenth call.
     * With a step of 30, it happens only at multiples of 600, so the decay rate depends on the
     * step size.
     */
    public void tick(int ticks) {
        Iterator<TopologyHint> iterator = hints.iterator();
        while (iterator.hasNext()) {
            TopologyHint hint = iterator.next();
            hint.ageTicks += ticks;
            if (hint.ageTicks % 200 == 0) {
                hint.strength = Math.max(0, hint.strength - 1);
            }
            // A hint is removed once it passes the TTL or its strength has decayed to zero.
            if (hint.ageTicks > HINT_TTL_TICKS || hint.strength <= 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Null target or access position is ignored. A repeat success at a known position only adds 18
     * strength, capped at 100, and resets the age inside upsert. Only a newly created access hint
     * triggers the connector scan and the debug message.
     */
    public void recordSuccessfulAccess(class_1646 villager, class_2338 target, class_2338 accessPos) {
        if (target == null || accessPos == null) {
            return;
        }
        boolean newAccessHint = upsert(HintType.ACCESS, accessPos, target, 18);
        if (newAccessHint) {
            // Connector blocks around the access position in the villager's level become CONNECTOR
            // hints keyed to the same target.
            recordConnectorsNear(villager.method_37908(), accessPos, target);
            VillagerDiagnostics.debug(villager, "Topology memory recorded successful access " + accessPos + " for target " + target);
        }
    }

    /**
     * A repeated failure from the same origin and target adds 14 strength and resets the age
     * instead of creating a second hint.
     */
    public void recordFailedApproach(class_1646 villager, class_2338 target, class_2338 origin) {
        if (target == null || origin == null) {
            return;
        }
        boolean newFailureHint = upsert(HintType.FAILED_APPROACH, origin, target, 14);
        if (newFailureHint) {
            VillagerDiagnostics.debug(villager, "Topology memory recorded failed approach " + origin + " for target " + target);
        }
    }

    /**
     * Only ACCESS hints whose target lies within SAME_TARGET_DISTANCE of the given target are
     * considered, and age is ignored. The result is empty when nothing matches or when target is
     * null.
     */
    public Optional<class_2338> getBestAccessHint(class_2338 target) {
        return hints.stream()
                .filter(hint -> hint.type == HintType.ACCESS && sameTarget(hint.target, target))
                .max(Comparator.comparingInt(hint -> hint.strength))
                .map(hint -> hint.pos);
    }

    /**
     * Sums capped contributions from hints within HINT_EFFECT_RADIUS of the candidate. Example: an
     * access hint with strength 40 at age 3000 has freshness 0.75 and weight 30, so the score
     * falls by min(35, 16.5) = 16.5. A new failed-approach hint with strength 14 raises it by
     * 10.5.
     */
    public double scoreCandidate(class_2338 candidate, class_2338 target) {
        if (candidate == null || target == null || hints.isEmpty()) {
            return 0.0D;
        }

        double score = 0.0D;
        for (TopologyHint hint : hints) {
            // Connector hints apply regardless of target; other hints only for the same target.
            if (!sameTarget(hint.target, target) && hint.type != HintType.CONNECTOR) {
                continue;
            }
            if (!candidate.method_19771(hint.pos, HINT_EFFECT_RADIUS)) {
                continue;
            }
            // Freshness falls linearly from 1 at age 0 to 0 at HINT_TTL_TICKS, and is clamped at 0
            // beyond that.
            double freshness = 1.0D - Math.min(1.0D, hint.ageTicks / (double) HINT_TTL_TICKS);
            double weight = hint.strength * freshness;
            if (hint.type == HintType.ACCESS) {
                score -= Math.min(35.0D, weight * 0.55D);
            } else if (hint.type == HintType.CONNECTOR) {
                score -= Math.min(20.0D, weight * 0.35D);
            } else if (hint.type == HintType.FAILED_APPROACH) {
                score += Math.min(45.0D, weight * 0.75D);
            }
        }
        return score;
    }

    /**
     * Each hint is stored as a sub-tag under Hint0, Hint1 and so on, next to HintCount. Positions
     * are stored as three-int arrays.
     */
    public void writeToNBT(class_2487 tag) {
        tag.method_10569("HintCount", hints.size());
        for (int i = 0; i < hints.size(); i++) {
            TopologyHint hint = hints.get(i);
            class_2487 hintTag = new class_2487();
            hintTag.method_10582("Type", hint.type.name());
            writeBlockPos(hintTag, "Pos", hint.pos);
            writeBlockPos(hintTag, "Target", hint.target);
            hintTag.method_10569("Strength", hint.strength);
            hintTag.method_10569("AgeTicks", hint.ageTicks);
            tag.method_10566("Hint" + i, hintTag);
        }
    }

    /**
     * Replaces the whole list. Entries that are absent, whose position arrays are too short, or
     * whose type name is unknown are skipped. Stored strength and age are used as stored, without
     * clamping.
     */
    public void readFromNBT(class_2487 tag) {
        hints.clear();
        int count = tag.method_10550("HintCount");
        // Skipped indices still count toward the MAX_HINTS limit, so valid entries at higher
        // indices can be left unread.
        for (int i = 0; i < count && i < MAX_HINTS; i++) {
            if (!tag.method_10545("Hint" + i)) {
                continue;
            }
            class_2487 hintTag = tag.method_10562("Hint" + i);
            class_2338 pos = readBlockPos(hintTag, "Pos");
            class_2338 hintTarget = readBlockPos(hintTag, "Target");
            if (pos == null || hintTarget == null) {
                continue;
            }
            HintType type;
            try {
                type = HintType.valueOf(hintTag.method_10558("Type"));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            TopologyHint hint = new TopologyHint(type, pos, hintTarget);
            hint.strength = hintTag.method_10550("Strength");
            hint.ageTicks = hintTag.method_10550("AgeTicks");
            hints.add(hint);
        }
    }

    public void clear() {
        hints.clear();
    }

    public String debugSummary() {
        int access = 0;
        int connector = 0;
        int failed = 0;
        for (TopologyHint hint : hints) {
            if (hint.type == HintType.ACCESS) {
                access++;
            } else if (hint.type == HintType.CONNECTOR) {
                connector++;
            } else if (hint.type == HintType.FAILED_APPROACH) {
                failed++;
            }
        }
        return "topology(access=" + access + ", connector=" + connector + ", failed=" + failed + ")";
    }

    private void recordConnectorsNear(class_1937 level, class_2338 accessPos, class_2338 target) {
        // Walks a box reaching 4 blocks horizontally and 2 vertically around the access position.
        // Each position goes through method_10062 before it is checked or stored.
        for (class_2338 pos : class_2338.method_25996(accessPos, 4, 2, 4)) {
            class_2338 immutable = pos.method_10062();
            if (isConnector(level, immutable)) {
                // Connectors start at strength 8. Each one that is new can trigger trimHints,
                // which may push out older, weaker hints.
                upsert(HintType.CONNECTOR, immutable, target, 8);
            }
        }
    }

    /**
     * A block counts as a connector when its state carries any of the five tags checked here.
     */
    private boolean isConnector(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26164(class_3481.field_15459)
                || state.method_26164(class_3481.field_15469)
                || state.method_26164(class_3481.field_22414)
                || state.method_26164(class_3481.field_15495)
                || state.method_26164(class_3481.field_52288);
    }

    /**
     * A match needs the same type, an equal position, and a target within SAME_TARGET_DISTANCE.
     * The first match in list order is reinforced, and false is returned. Otherwise a hint is
     * added with the delta as its strength, capped at 100, and true is returned.
     */
    private boolean upsert(HintType type, class_2338 pos, class_2338 target, int strengthDelta) {
        for (TopologyHint hint : hints) {
            if (hint.type == type && hint.pos.equals(pos) && sameTarget(hint.target, target)) {
                hint.strength = Math.min(100, hint.strength + strengthDelta);
                hint.ageTicks = 0;
                return false;
            }
        }
        TopologyHint hint = new TopologyHint(type, pos, target);
        hint.strength = Math.min(100, strengthDelta);
        hints.add(hint);
        // trimHints can drop the hint just added when its sort key is the lowest, and true is
        // still returned.
        trimHints();
        return true;
    }

    private void trimHints() {
        if (hints.size() <= MAX_HINTS) {
            return;
        }
        // Drop the weakest and oldest hints first.
        hints.sort(Comparator.comparingInt(hint -> hint.strength - hint.ageTicks / 20));
        // The sort key is strength minus age in seconds. A hint with strength 30 and age 400 has
        // key 10, a new hint with strength 8 has key 8, so the new one is removed first.
        while (hints.size() > MAX_HINTS) {
            hints.remove(0);
        }
    }

    /**
     * Null on either side counts as a different target.
     */
    private static boolean sameTarget(class_2338 first, class_2338 second) {
        return first != null && second != null && first.method_19771(second, SAME_TARGET_DISTANCE);
    }

    private void writeBlockPos(class_2487 tag, String key, class_2338 pos) {
        tag.method_10539(key, new int[] { pos.method_10263(), pos.method_10264(), pos.method_10260() });
    }

    /**
     * Returns null when the key is absent or the array has fewer than three ints. Extra elements
     * are ignored.
     */
    private class_2338 readBlockPos(class_2487 tag, String key) {
        if (!tag.method_10545(key)) {
            return null;
        }
        int[] pos = tag.method_10561(key);
        if (pos.length < 3) {
            return null;
        }
        return new class_2338(pos[0], pos[1], pos[2]);
    }

    private enum HintType {
        ACCESS,
        CONNECTOR,
        FAILED_APPROACH
    }

    /**
     * type, pos and target identify the hint for upsert. strength and ageTicks change in place
     * through tick and upsert.
     */
    private static class TopologyHint {
        private final HintType type;
        private final class_2338 pos;
        private final class_2338 target;
        private int strength;
        private int ageTicks;

        private TopologyHint(HintType type, class_2338 pos, class_2338 target) {
            this.type = type;
            this.pos = pos;
            this.target = target;
            this.strength = 0;
            this.ageTicks = 0;
        }
    }
}
