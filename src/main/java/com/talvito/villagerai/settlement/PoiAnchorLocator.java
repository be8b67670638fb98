/*
 * Resolves a bed, a workplace and a meeting point for a villager. For each kind it takes, in
 * order, a saved position that still passes a block check, an available point of interest, or a
 * different occupied or claimed one. When a needed anchor is still missing, it starts a physical
 * block scan around the villager. The scan state lives in this instance's fields and advances in
 * budget-limited slices on later calls, and each result reports through fallbackPending whether
 * the scan is still running. Relocation searches skip saved anchors and filter out positions that
 * the task data excludes.
 */
package com.talvito.villagerai.settlement;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerDiagnostics;
import com.talvito.villagerai.util.VillagerExpensiveWorkGovernor;
import com.talvito.villagerai.util.WorkstationUtil;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3852;
import net.minecraft.class_4153;
import net.minecraft.class_4158;
import net.minecraft.class_6880;
import net.minecraft.class_7477;

public class PoiAnchorLocator {
    /**
     * Non-null exactly while a fallback scan is in progress. The fields below record the request
     * that scan was started for, and matchesFallbackRequest compares each call against them.
     */
    private Iterator<class_2338> fallbackIterator;
    private class_2338 fallbackOrigin;
    private int fallbackRadius;
    private int fallbackVerticalTolerance;
    private boolean fallbackNeedsBed;
    private boolean fallbackNeedsWorkplace;
    private boolean fallbackNeedsMeeting;
    private boolean fallbackRelocationSearch;
    /**
     * Best positions found so far by the scan. The first match per kind is kept, and
     * startFallbackScan and clearFallbackScan reset them.
     */
    private Candidate fallbackBed = Candidate.missing();
    private Candidate fallbackWorkplace = Candidate.missing();
    private Candidate fallbackMeeting = Candidate.missing();

    /**
     * With no task data, no saved anchors are consulted and no position is excluded.
     */
    public AnchorCandidates findAnchors(class_1646 villager, int radius, int verticalTolerance, boolean allowFallbackScan) {
        return findAnchors(villager, radius, verticalTolerance, allowFallbackScan, null);
    }

    public AnchorCandidates findAnchors(class_1646 villager, int radius, int verticalTolerance, boolean allowFallbackScan, TaskData taskData) {
        return findAnchorsInternal(villager, radius, verticalTolerance, allowFallbackScan, taskData, false);
    }

    /**
     * Ignores saved anchors. Positions that taskData reports as excluded are removed from both the
     * POI queries and the block scan.
     */
    public AnchorCandidates findRelocationAnchors(class_1646 villager, int radius, int verticalTolerance, boolean allowFallbackScan, TaskData taskData) {
        return findAnchorsInternal(villager, radius, verticalTolerance, allowFallbackScan, taskData, true);
    }

    private AnchorCandidates findAnchorsInternal(class_1646 villager, int radius, int verticalTolerance, boolean allowFallbackScan, TaskData taskData, boolean relocationSearch) {
        class_2338 current = villager.method_24515();
        Predicate<class_6880<class_4158>> bedPredicate = type -> type.method_40225(class_7477.field_39291);
        Predicate<class_6880<class_4158>> workstationPredicate = getWorkstationPredicate(villager);
        Predicate<class_6880<class_4158>> meetingPredicate = type -> type.method_40225(class_7477.field_39292);
        // Positions are only filtered for relocation searches that have task data.
        Predicate<class_2338> positionAllowed = candidate ->
                !relocationSearch || taskData == null || !taskData.isRelocationExcludedAnchor(villager, candidate);

        Candidate availableBed = findAvailablePoi(villager, bedPredicate, positionAllowed, radius, verticalTolerance);
        Candidate availableWorkplace = findAvailablePoi(villager, workstationPredicate, positionAllowed, radius, verticalTolerance);
        Candidate availableMeetingPoint = findAvailablePoi(villager, meetingPredicate, positionAllowed, radius, verticalTolerance);
        // Saved beats available, and available beats occupied. A relocation search passes a
        // missing saved candidate, so only POI results compete.
        Candidate bed = chooseCandidate(
                relocationSearch ? Candidate.missing() : findSavedAnchor(villager, taskData == null ? null : taskData.getBedPos(), AnchorKind.BED, radius, verticalTolerance),
                availableBed,
                findOccupiedPoi(villager, bedPredicate, positionAllowed, radius, verticalTolerance, availableBed)
        );
        Candidate workplace = chooseCandidate(
                relocationSearch ? Candidate.missing() : findSavedAnchor(villager, taskData == null ? null : taskData.getWorkplacePos(), AnchorKind.WORKPLACE, radius, verticalTolerance),
                availableWorkplace,
                findOccupiedPoi(villager, workstationPredicate, positionAllowed, radius, verticalTolerance, availableWorkplace)
        );
        Candidate meetingPoint = chooseCandidate(
                relocationSearch ? Candidate.missing() : findSavedAnchor(villager, taskData == null ? null : taskData.getMeetingPointPos(), AnchorKind.MEETING, radius, verticalTolerance),
                availableMeetingPoint,
                findOccupiedPoi(villager, meetingPredicate, positionAllowed, radius, verticalTolerance, availableMeetingPoint)
        );

        boolean needsBed = bed.isMissing();
        // A missing workplace only counts as needed when WorkstationUtil says the profession
        // should have one.
        boolean needsWorkplace = workplace.isMissing() && shouldHaveWorkplace(villager);
        boolean needsMeeting = meetingPoint.isMissing();
        boolean needsFallback = needsBed || needsWorkplace || needsMeeting;
        // Needs are recomputed on every call. A running scan is discarded when the villager is
        // more than 16 blocks from its origin, or when radius, tolerance, needs or search mode
        // differ. A new scan can then start below.
        if (fallbackIterator != null && !matchesFallbackRequest(current, radius, verticalTolerance, needsBed, needsWorkplace, needsMeeting, relocationSearch)) {
            clearFallbackScan();
        }
        // allowFallbackScan only gates starting a scan. A pending scan that still matches keeps
        // advancing even when a later call passes false.
        if (needsFallback && fallbackIterator == null && allowFallbackScan) {
            startFallbackScan(current, radius, verticalTolerance, needsBed, needsWorkplace, needsMeeting, relocationSearch);
        }
        boolean fallbackPending = false;
        if (fallbackIterator != null) {
            // Scan results only fill kinds that are still missing, so saved and POI results keep
            // priority.
            AnchorCandidates fallback = scanBlocksSlice(villager, taskData);
            if (bed.isMissing() && fallback.bed().pos() != null) {
                bed = fallback.bed();
            }
            if (workplace.isMissing() && fallback.workplace().pos() != null) {
                workplace = fallback.workplace();
            }
            if (meetingPoint.isMissing() && fallback.meetingPoint().pos() != null) {
                meetingPoint = fallback.meetingPoint();
            }
            fallbackPending = fallback.fallbackPending();
            if (!fallbackPending) {
                VillagerDiagnostics.debug(villager, "Anchor fallback scan completed from " + current + ": " + describe(new AnchorCandidates(bed, workplace, meetingPoint)));
            }
        }
        AnchorCandidates anchors = new AnchorCandidates(bed, workplace, meetingPoint, fallbackPending);
        VillagerDiagnostics.debug(villager, "Anchor candidates resolved: " + describe(anchors));
        return anchors;
    }

    /**
     * Results are tagged POI_AVAILABLE and allow rebinding.
     */
    private Candidate findAvailablePoi(class_1646 villager, Predicate<class_6880<class_4158>> predicate, Predicate<class_2338> positionAllowed, int radius, int verticalTolerance) {
        return findPoi(villager, predicate, positionAllowed, radius, verticalTolerance, class_4153.class_4155.field_18487, Source.POI_AVAILABLE, true);
    }

    /**
     * Uses a broader occupation status and allows no rebinding. A hit at the same position as the
     * available result is dropped, so this fallback only offers a different POI.
     */
    private Candidate findOccupiedPoi(class_1646 villager, Predicate<class_6880<class_4158>> predicate, Predicate<class_2338> positionAllowed, int radius, int verticalTolerance, Candidate availablePoi) {
        Candidate anyPoi = findPoi(villager, predicate, positionAllowed, radius, verticalTolerance, class_4153.class_4155.field_18489, Source.POI_OCCUPIED_OR_CLAIMED, false);
        if (anyPoi.isMissing()) {
            return Candidate.missing();
        }
        if (!availablePoi.isMissing() && availablePoi.pos().equals(anyPoi.pos())) {
            return Candidate.missing();
        }
        return anyPoi;
    }

    /**
     * Works only when the villager's level is a class_3218. Otherwise the result is missing.
     * Candidates must lie within verticalTolerance of the villager's block y and pass
     * positionAllowed. Example: at y = 64 with tolerance 3, only y 61 to 67 qualify.
     */
    private Candidate findPoi(class_1646 villager, Predicate<class_6880<class_4158>> predicate, Predicate<class_2338> positionAllowed, int radius, int verticalTolerance, class_4153.class_4155 occupationStatus, Source source, boolean rebindAllowed) {
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            class_2338 current = villager.method_24515();
            Optional<class_2338> pos = serverWorld.method_19494().method_34712(
                    predicate,
                    candidate -> Math.abs(candidate.method_10264() - current.method_10264()) <= verticalTolerance && positionAllowed.test(candidate),
                    current,
                    radius,
                    occupationStatus
            );
            return pos.map(value -> new Candidate(value, source, rebindAllowed)).orElseGet(Candidate::missing);
        }
        return Candidate.missing();
    }

    /**
     * The saved position must lie within the horizontal radius, measured as Euclidean distance
     * over x and z, and within the vertical tolerance. Its block state must also still match the
     * kind. Example: from (0,64,0), a saved anchor at (6,65,8) is 10 blocks away horizontally and
     * passes with radius 10.
     */
    private Candidate findSavedAnchor(class_1646 villager, class_2338 pos, AnchorKind kind, int radius, int verticalTolerance) {
        if (pos == null || !isWithinSearchWindow(villager.method_24515(), pos, radius, verticalTolerance)) {
            return Candidate.missing();
        }
        class_2680 state = villager.method_37908().method_8320(pos);
        boolean valid = switch (kind) {
            case BED -> state.method_26164(class_3481.field_16443);
            case WORKPLACE -> isCompatibleWorkstation(villager, state);
            case MEETING -> state.method_27852(class_2246.field_16332);
        };
        return valid ? new Candidate(pos, Source.SAVED_MEMORY_VALID, true) : Candidate.missing();
    }

    private Candidate chooseCandidate(Candidate saved, Candidate available, Candidate occupied) {
        if (!saved.isMissing()) {
            return saved;
        }
        if (!available.isMissing()) {
            return available;
        }
        if (!occupied.isMissing()) {
            return occupied;
        }
        return Candidate.missing();
    }

    /**
     * Stays true between calls until a slice completes the scan or a mismatched request clears it.
     */
    public boolean hasPendingFallbackScan() {
        return fallbackIterator != null;
    }

    /**
     * Stores the request so later calls can be matched against it, and resets all found
     * candidates. The scan box reaches radius blocks horizontally and verticalTolerance blocks
     * vertically around the origin.
     */
    private void startFallbackScan(class_2338 origin, int radius, int verticalTolerance, boolean needsBed, boolean needsWorkplace, boolean needsMeeting, boolean relocationSearch) {
        fallbackOrigin = origin.method_10062();
        fallbackRadius = radius;
        fallbackVerticalTolerance = verticalTolerance;
        fallbackNeedsBed = needsBed;
        fallbackNeedsWorkplace = needsWorkplace;
        fallbackNeedsMeeting = needsMeeting;
        fallbackRelocationSearch = relocationSearch;
        fallbackBed = Candidate.missing();
        fallbackWorkplace = Candidate.missing();
        fallbackMeeting = Candidate.missing();
        fallbackIterator = class_2338.method_25996(origin, radius, verticalTolerance, radius).iterator();
    }

    /**
     * The governor sets the block budget on each call. The budget is decremented before the
     * checks, so skipped positions still use it up.
     */
    private AnchorCandidates scanBlocksSlice(class_1646 villager, TaskData taskData) {
        int budget = VillagerExpensiveWorkGovernor.claimWideScanBlockBudget(villager);
        while (budget-- > 0 && fallbackIterator != null && fallbackIterator.hasNext()) {
            class_2338 pos = fallbackIterator.next().method_10062();
            // Positions that fail method_22340, or that a relocation search excludes, are skipped
            // without reading their block state.
            if (!villager.method_37908().method_22340(pos) || (fallbackRelocationSearch && taskData != null && taskData.isRelocationExcludedAnchor(villager, pos))) {
                continue;
            }
            class_2680 state = villager.method_37908().method_8320(pos);
            // One block can satisfy several kinds in the same step. Later matches never replace an
            // earlier one.
            if (fallbackNeedsBed && fallbackBed.isMissing() && state.method_26164(class_3481.field_16443)) {
                fallbackBed = new Candidate(pos, Source.PHYSICAL_SCAN, true);
            }
            if (fallbackNeedsWorkplace && fallbackWorkplace.isMissing() && isCompatibleWorkstation(villager, state)) {
                fallbackWorkplace = new Candidate(pos, Source.PHYSICAL_SCAN, true);
            }
            if (fallbackNeedsMeeting && fallbackMeeting.isMissing() && state.method_27852(class_2246.field_16332)) {
                fallbackMeeting = new Candidate(pos, Source.PHYSICAL_SCAN, true);
            }
            // Stops the slice early once every requested kind has a position.
            if (allRequestedFallbacksFound()) {
                break;
            }
        }

        // The result must be built before clearFallbackScan, because clearing resets the found
        // candidates to missing.
        boolean complete = fallbackIterator == null || !fallbackIterator.hasNext() || allRequestedFallbacksFound();
        AnchorCandidates result = new AnchorCandidates(fallbackBed, fallbackWorkplace, fallbackMeeting, !complete);
        if (complete) {
            clearFallbackScan();
        }
        return result;
    }

    /**
     * Kinds that were not requested count as found. Example: a relocation search that needs a bed
     * and a meeting point is complete as soon as a bed is found.
     */
    private boolean allRequestedFallbacksFound() {
        boolean requiredAnchorsFound = (!fallbackNeedsBed || !fallbackBed.isMissing())
                && (!fallbackNeedsWorkplace || !fallbackWorkplace.isMissing());
        // Relocation searches do not wait for a meeting point.
        return requiredAnchorsFound && (fallbackRelocationSearch || !fallbackNeedsMeeting || !fallbackMeeting.isMissing());
    }

    /**
     * The origin may drift up to 16 blocks before a running scan no longer matches.
     */
    private boolean matchesFallbackRequest(class_2338 current, int radius, int verticalTolerance, boolean needsBed, boolean needsWorkplace, boolean needsMeeting, boolean relocationSearch) {
        return fallbackOrigin != null
                && fallbackOrigin.method_19771(current, 16.0D)
                && fallbackRadius == radius
                && fallbackVerticalTolerance == verticalTolerance
                && fallbackNeedsBed == needsBed
                && fallbackNeedsWorkplace == needsWorkplace
                && fallbackNeedsMeeting == needsMeeting
                && fallbackRelocationSearch == relocationSearch;
    }

    /**
     * Radius, tolerance and need flags are left as they are. The null origin makes
     * matchesFallbackRequest fail until startFallbackScan overwrites them.
     */
    private void clearFallbackScan() {
        fallbackIterator = null;
        fallbackOrigin = null;
        fallbackBed = Candidate.missing();
        fallbackWorkplace = Candidate.missing();
        fallbackMeeting = Candidate.missing();
        fallbackRelocationSearch = false;
    }

    /**
     * The two professions checked here get a predicate that matches nothing, so their workplace
     * POI queries always come back missing. Other professions use their own comp_820 predicate.
     */
    private Predicate<class_6880<class_4158>> getWorkstationPredicate(class_1646 villager) {
        class_3852 profession = villager.method_7231().method_16924();
        if (profession == class_3852.field_17051 || profession == class_3852.field_17062) {
            return type -> false;
        }
        return profession.comp_820();
    }

    public static boolean shouldHaveWorkplace(class_1646 villager) {
        class_3852 profession = villager.method_7231().method_16924();
        return WorkstationUtil.shouldHaveWorkplace(profession);
    }

    private boolean isCompatibleWorkstation(class_1646 villager, class_2680 state) {
        class_3852 profession = villager.method_7231().method_16924();
        return WorkstationUtil.isCompatibleWorkstation(profession, state);
    }

    private String describe(AnchorCandidates anchors) {
        return "bed=" + anchors.bed().describe()
                + " workplace=" + anchors.workplace().describe()
                + " meeting=" + anchors.meetingPoint().describe();
    }

    /**
     * Ignores y, which isWithinSearchWindow checks separately.
     */
    private static double horizontalDistance(class_2338 first, class_2338 second) {
        double dx = first.method_10263() - second.method_10263();
        double dz = first.method_10260() - second.method_10260();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isWithinSearchWindow(class_2338 current, class_2338 anchor, int radius, int verticalTolerance) {
        return horizontalDistance(current, anchor) <= radius
                && Math.abs(current.method_10264() - anchor.method_10264()) <= verticalTolerance;
    }

    private enum AnchorKind {
        BED,
        WORKPLACE,
        MEETING
    }

    public enum Source {
        NONE,
        POI_AVAILABLE,
        POI_OCCUPIED_OR_CLAIMED,
        PHYSICAL_SCAN,
        SAVED_MEMORY_VALID
    }

    /**
     * A null pos means missing. missing() always pairs it with NONE and no rebinding.
     */
    public record Candidate(class_2338 pos, Source source, boolean rebindAllowed) {
        public static Candidate missing() {
            return new Candidate(null, Source.NONE, false);
        }

        public boolean isMissing() {
            return pos == null;
        }

        public String describe() {
            return pos == null ? "none" : VillagerDiagnostics.describeBlock(pos) + "/" + source + "/rebind=" + rebindAllowed;
        }
    }

    /**
     * The three-argument form means no scan is pending.
     */
    public record AnchorCandidates(Candidate bed, Candidate workplace, Candidate meetingPoint, boolean fallbackPending) {
        public AnchorCandidates(Candidate bed, Candidate workplace, Candidate meetingPoint) {
            this(bed, workplace, meetingPoint, false);
        }
    }
}
