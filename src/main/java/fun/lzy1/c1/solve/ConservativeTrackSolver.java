/*
 * Turns two rail anchors, or two raw points for a village skirt connector, into a RailPlan of
 * straight TrackRuns and CurveBlueprints. solve fixes each end's horizontal position and optional
 * height from saved endpoints, structure approach terminals and station or track-connection lead
 * points, then asks TerrainRoutePlanner for a cardinal polyline between them. buildPlan merges
 * collinear points, replaces each corner with a turn whose radius fits both neighbouring segments,
 * and grades each straight toward the median terrain height in bounded spans while keeping a fixed
 * end height reachable. PlanBuilder collects pieces in call order, so elements must be emitted
 * from start to end.
 */
package fun.lzy1.c1.solve;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.station.StationGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Conservative solver: legal topology, gentle grades, terrain averaging and approach free space. */
public final class ConservativeTrackSolver {
    /**
     * Smallest turn radius, and smallest lead distance or curve reach, the solver accepts;
     * createHorizontalElements rejects tighter corners.
     */
    private static final int CREATE_MIN_TURN = 7;
    /**
     * Lower bound applied to the configured curve radius by turnRadius, so a smaller setting still
     * yields 24-block turns where segments allow.
     */
    private static final int MIN_SMOOTH_TURN_RADIUS = 24;
    /**
     * Longest graded section in blocks; each profiled straight is split into spans of at most this
     * size, each with its own height target.
     */
    private static final int PROFILE_SPAN = 48;
    /** Flat blocks kept next to each turn before grading begins. */
    private static final int TURN_GRADE_MARGIN = 8;

    private ConservativeTrackSolver() {}

    /**
     * Preferred turn radius: the configured value raised to at least 24. createHorizontalElements
     * may still shrink a single turn to fit short neighbouring segments.
     */
    static int turnRadius() {
        return Math.max(MIN_SMOOTH_TURN_RADIUS, Config.CURVE_RADIUS.get());
    }

    /**
     * Ends are fixed in this order, each step overriding the one before: anchor position, then a
     * single committed endpoint from saved data (which also fixes the height), then, for structure
     * anchors, a fresh approach terminal with a free height.
     */
    public static RailPlan solve(ServerLevel level, RailAnchor from, RailAnchor to,
                                 VillageZoneIndex villageZones, RailwaySavedData data) {
        // Clears planner metrics so consumeLastSolveMetrics reports only this solve.
        TerrainRoutePlanner.resetLastMetrics();
        BlockPos start = horizontal(from.pos());
        BlockPos end = horizontal(to.pos());
        // Null means the height is free and buildPlan takes it from the terrain instead.
        Integer startY = anchoredY(from);
        Integer endY = anchoredY(to);

        List<BlockPos> committedStarts = data.completedTrackEndpoints(from.id());
        List<BlockPos> committedEnds = data.completedTrackEndpoints(to.id());
        // More than one completed endpoint for one logical anchor leaves no single place to join,
        // so the solve is refused.
        if (committedStarts.size() > 1) {
            throw new IllegalArgumentException("logical start anchor has conflicting physical railway endpoints: " + committedStarts);
        }
        if (committedEnds.size() > 1) {
            throw new IllegalArgumentException("logical end anchor has conflicting physical railway endpoints: " + committedEnds);
        }
        // A committed endpoint replaces the anchor position, so new track attaches exactly where
        // earlier track ended and at its height.
        if (!committedStarts.isEmpty()) {
            BlockPos committed = committedStarts.getFirst();
            start = horizontal(committed);
            startY = committed.getY();
        }
        if (!committedEnds.isEmpty()) {
            BlockPos committed = committedEnds.getFirst();
            end = horizontal(committed);
            endY = committed.getY();
        }
        // structure destinations always resolve a fresh approach terminal outside the structure
        if (isStructureDestination(from.kind())) {
            // The start terminal is aimed at end as resolved so far; when the other end is also a
            // structure, that is still its anchor position, because the end terminal is resolved
            // afterwards.
            start = resolveTerminal(level, from, end, approachDistance(from.kind()), villageZones, data);
            startY = null;
        }
        if (isStructureDestination(to.kind())) {
            end = resolveTerminal(level, to, start, approachDistance(to.kind()), villageZones, data);
            endY = null;
        }
        // Equal ends would give a zero-length route with no direction.
        if (start.equals(end)) {
            throw new IllegalArgumentException("anchors resolve to the same horizontal position");
        }

        // Effectively final copies for the lambdas below, since start and end were reassigned
        // above.
        BlockPos resolvedStart = start;
        BlockPos resolvedEnd = end;
        // Keep the station as the logical endpoint, but start or finish on its calculated straight
        // platform tangent so the interior planner never bends through the station.
        BlockPos routedStart = stationLeadPoint(data, from, resolvedStart)
                .or(() -> trackConnectionLeadPoint(data, from, resolvedStart, resolvedEnd))
                .orElse(start);
        BlockPos routedEnd = stationLeadPoint(data, to, resolvedEnd)
                .or(() -> trackConnectionLeadPoint(data, to, resolvedEnd, resolvedStart))
                .orElse(end);
        // Heading from the logical start to its lead point, passed to the planner as the start
        // heading; null when no lead point moved the start, as headingBetween gives empty for
        // equal points.
        TerrainRoutePlanner.Heading startHeading = headingBetween(resolvedStart, routedStart).orElse(null);
        // Heading from the end lead point into the logical end, the direction the route travels on
        // its final leg.
        TerrainRoutePlanner.Heading endExitHeading = headingBetween(routedEnd, resolvedEnd).orElse(null);
        List<BlockPos> middle = TerrainRoutePlanner.find(level, routedStart, routedEnd, villageZones,
                startHeading, endExitHeading);
        // Logical ends are placed around the planner's path only when a lead point moved them,
        // giving a straight first or last leg along the tangent; appendWithoutDuplicate drops a
        // repeated join point.
        List<BlockPos> vertices = new ArrayList<>(middle.size() + 2);
        if (!start.equals(routedStart)) {
            vertices.add(start);
        }
        appendWithoutDuplicate(vertices, middle);
        if (!end.equals(routedEnd)) {
            appendWithoutDuplicate(vertices, List.of(end));
        }
        return buildPlan(level, vertices, startY, endY);
    }

    /** Return and clear metrics for the most recent solve. */
    public static SolveMetrics consumeLastSolveMetrics() {
        TerrainRoutePlanner.SearchMetrics metrics = TerrainRoutePlanner.consumeLastMetrics();
        return new SolveMetrics(metrics.visitedNodes(), metrics.heightSamples(), metrics.structureProbes());
    }

    /** Observable costs of one deterministic route solve. */
    public record SolveMetrics(int visitedNodes, int heightSamples, int structureProbes) {}

    /**
     * Piece of the horizontal route between two points at y 0; buildPlan assigns heights later.
     * Sealed so the instanceof chain in buildPlan covers straights and turns.
     */
    private sealed interface HorizontalElement permits StraightElement, TurnElement {
        BlockPos first();

        BlockPos second();
    }

    /**
     * Lead point for a placed station: approachLength blocks out from the endpoint along the
     * station's rotation, so the route leaves the platform straight. Empty for non-station anchors
     * and for missing or unplaced candidates.
     */
    private static Optional<BlockPos> stationLeadPoint(RailwaySavedData data, RailAnchor anchor, BlockPos endpoint) {
        if (anchor.kind() != AnchorKind.STATION) {
            return Optional.empty();
        }
        return data.stationCandidateForStation(anchor.id())
                .filter(StationCandidate::placed)
                .map(candidate -> StationGeometry.outwardPoint(endpoint, candidate.rotation(), StationGeometry.approachLength()));
    }

    /**
     * Recover the inward tangent of an existing completed edge attached to an intermediate anchor
     * and route only to the outward side, so the new branch does not run back over the existing track.
     */
    static Optional<BlockPos> trackConnectionLeadPoint(RailwaySavedData data, RailAnchor anchor,
                                                       BlockPos endpoint, BlockPos otherEndpoint) {
        if (anchor.kind() != AnchorKind.TRACK_CONNECTION) {
            return Optional.empty();
        }
        // Example: a turn radius of 24 gives 50, exactly the segment length
        // createHorizontalElements needs to give one turn its full radius at each end.
        int leadDistance = turnRadius() * 2 + 2;
        List<BlockPos> candidates = new ArrayList<>();
        // Gathers one candidate per distinct inward point from every completed edge that starts or
        // ends at this anchor, trying the plan's own geometry before the straight-run fallback.
        for (RailEdge edge : data.edges()) {
            if (edge.state() == EdgeState.DONE && edge.plan() != null
                    && (edge.from().equals(anchor.id()) || edge.to().equals(anchor.id()))) {
                leadPointOnCompletedPlan(edge.plan(), endpoint, leadDistance)
                        .or(() -> syntheticInwardTangentPoint(edge.plan(), endpoint, leadDistance))
                        .filter(candidate -> candidates.stream().noneMatch(candidate::equals))
                        .ifPresent(candidates::add);
            }
        }
        // No candidate gives no lead, and several make the branch ambiguous; either way the
        // logical endpoint is used unchanged.
        if (candidates.size() != 1) {
            if (candidates.size() > 1) {
                LogGate.devWarn("Track connection {} has {} possible inward lead points {}; retaining the logical endpoint to avoid choosing the wrong branch",
                        anchor.pos().toShortString(), candidates.size(), candidates);
            }
            return Optional.empty();
        }
        BlockPos lead = candidates.getFirst();
        // The new route heads away from the existing track, mirrored through the endpoint.
        BlockPos outwardLead = outwardLeadPoint(endpoint, lead);
        LogGate.devInfo("Routing track connection {} outward toward {} through tangent lead point {}",
                anchor.pos().toShortString(), otherEndpoint.toShortString(), outwardLead.toShortString());
        return Optional.of(outwardLead);
    }

    /**
     * Mirrors inwardLead through endpoint in x and z, with y 0. Example: endpoint (10,_,10) and
     * inward lead (60,_,10) give (-40,0,10).
     */
    static BlockPos outwardLeadPoint(BlockPos endpoint, BlockPos inwardLead) {
        return new BlockPos(endpoint.getX() * 2 - inwardLead.getX(), 0, endpoint.getZ() * 2 - inwardLead.getZ());
    }

    /**
     * Unit cardinal heading from first to second; only the signs of the differences count. Empty
     * when the points coincide or differ on both axes.
     */
    private static Optional<TerrainRoutePlanner.Heading> headingBetween(BlockPos first, BlockPos second) {
        int dx = Integer.signum(second.getX() - first.getX());
        int dz = Integer.signum(second.getZ() - first.getZ());
        if ((dx == 0) == (dz == 0)) {
            return Optional.empty();
        }
        return Optional.of(new TerrainRoutePlanner.Heading(dx, dz));
    }

    /**
     * Return a lead point on a completed plan only while it lies on that edge's existing straight run
     * or on the axis of a curve touching the endpoint, as far as the curve's far end reaches along it.
     */
    static Optional<BlockPos> leadPointOnCompletedPlan(RailPlan plan, BlockPos endpoint, int leadDistance) {
        // A lead shorter than the minimum turn leaves no room for a new turn, and a plan without
        // runs has no straight to measure along.
        if (leadDistance < CREATE_MIN_TURN || plan.runs().isEmpty()) {
            return Optional.empty();
        }
        TrackRun first = plan.runs().getFirst();
        // A run starting at the endpoint yields the piece leadDistance steps into it, which needs
        // more than leadDistance pieces. Example: 60 pieces and a lead of 50 give piece index 50.
        if (sameHorizontal(first.start(), endpoint) && first.pieceCount() > leadDistance) {
            return Optional.of(horizontal(first.pieceAt(leadDistance).pos()));
        }
        TrackRun last = plan.runs().getLast();
        // A run ending at the endpoint is counted back from its last piece. Example: 60 pieces and
        // a lead of 50 give index 9, fifty pieces before index 59.
        if (sameHorizontal(last.end(), endpoint) && last.pieceCount() > leadDistance) {
            return Optional.of(horizontal(last.pieceAt(last.pieceCount() - 1 - leadDistance).pos()));
        }
        // The endpoint may instead be a curve endpoint; use how far the curve's other end reaches
        // along the endpoint's axis, which points into the curve.
        for (CurveBlueprint curve : plan.curves()) {
            BlockPos other = null;
            Vec3 axis = null;
            // The axis comes from whichever curve end matches the endpoint; curves touching
            // neither end are skipped.
            if (sameHorizontal(curve.first(), endpoint)) {
                other = curve.second();
                axis = curve.firstAxis();
            } else if (sameHorizontal(curve.second(), endpoint)) {
                other = curve.first();
                axis = curve.secondAxis();
            }
            if (other == null) {
                continue;
            }
            // A turn's other end lies off the axis, so its distance is measured along the axis and
            // the lead point stays on it. A curve end closer than CREATE_MIN_TURN would leave no
            // room for a new turn, so that curve is skipped.
            int dx = (int) Math.signum(axis.x);
            int dz = (int) Math.signum(axis.z);
            // Signed projection of the other end onto the axis. Example: endpoint (0,_,0), axis
            // (1,0,0) and other end (20,_,9) give 20, so the lead point is (20,0,0); a negative or
            // short projection skips that curve.
            int horizontalDistance = (other.getX() - endpoint.getX()) * dx + (other.getZ() - endpoint.getZ()) * dz;
            if (horizontalDistance < CREATE_MIN_TURN) {
                continue;
            }
            return Optional.of(new BlockPos(endpoint.getX() + dx * horizontalDistance, 0,
                    endpoint.getZ() + dz * horizontalDistance));
        }
        return Optional.empty();
    }

    /**
     * Geometric fallback: the point leadDistance blocks from the endpoint along the straight run
     * that starts or ends there.
     */
    static Optional<BlockPos> syntheticInwardTangentPoint(RailPlan plan, BlockPos endpoint, int leadDistance) {
        // Same preconditions as leadPointOnCompletedPlan. Only the first and last runs can touch a
        // route end; a single-run plan is tried once.
        if (leadDistance < CREATE_MIN_TURN || plan.runs().isEmpty()) {
            return Optional.empty();
        }
        TrackRun first = plan.runs().getFirst();
        Optional<BlockPos> fromFirst = syntheticTangentOnRun(first, endpoint, leadDistance);
        if (fromFirst.isPresent()) {
            return fromFirst;
        }
        TrackRun last = plan.runs().getLast();
        return last == first ? Optional.empty() : syntheticTangentOnRun(last, endpoint, leadDistance);
    }

    /**
     * Steps leadDistance blocks from the endpoint toward the run's other end. The run supplies
     * only the direction, so the point may lie beyond its far end. Empty when the endpoint is
     * neither run end or the run does not lie along one axis.
     */
    private static Optional<BlockPos> syntheticTangentOnRun(TrackRun run, BlockPos endpoint, int leadDistance) {
        BlockPos other;
        if (sameHorizontal(run.start(), endpoint)) {
            other = run.end();
        } else if (sameHorizontal(run.end(), endpoint)) {
            other = run.start();
        } else {
            return Optional.empty();
        }
        int dx = Integer.signum(other.getX() - endpoint.getX());
        int dz = Integer.signum(other.getZ() - endpoint.getZ());
        if ((dx == 0) == (dz == 0)) {
            return Optional.empty();
        }
        return Optional.of(new BlockPos(endpoint.getX() + dx * leadDistance,
                0,
                endpoint.getZ() + dz * leadDistance));
    }

    /**
     * Compares x and z only, since plan positions carry real heights while the endpoints passed in
     * have been flattened to y 0.
     */
    private static boolean sameHorizontal(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }

    /**
     * Appends source but skips a point equal to the current last one, so a joint shared by two
     * pieces appears once; only adjacent repeats are removed.
     */
    private static void appendWithoutDuplicate(List<BlockPos> target, List<BlockPos> source) {
        for (BlockPos point : source) {
            if (target.isEmpty() || !target.getLast().equals(point)) {
                target.add(point);
            }
        }
    }

    /** Build a connector between two points, skirting the given village zone when one is supplied. */
    public static RailPlan solveSkirtConnector(ServerLevel level, BlockPos from, BlockPos to,
                                               VillageExclusionZone zone, VillageZoneIndex zones) {
        BlockPos start = horizontal(from);
        BlockPos end = horizontal(to);
        List<BlockPos> waypoints = new ArrayList<>();
        waypoints.add(start);
        if (zone != null) {
            // Perimeter points placed between start and end so the planner routes around the
            // village; an empty arc leaves a direct search from start to end.
            List<BlockPos> arc = zone.bypassArc(start, end, zones.skirtPadding());
            if (!arc.isEmpty()) {
                LogGate.devInfo("Village skirt connector uses {} perimeter waypoint(s) on {} -> {}",
                        arc.size(), start.toShortString(), end.toShortString());
            }
            waypoints.addAll(arc);
        }
        waypoints.add(end);
        // Unlike solve, the planner gets the whole waypoint list and no headings.
        List<BlockPos> route = TerrainRoutePlanner.find(level, waypoints, zones);
        if (route.size() < 2) {
            throw new IllegalArgumentException("skirt connector resolved to fewer than two vertices");
        }
        // Both end heights are fixed to the input y values, so buildPlan throws if the grade
        // budget cannot reach the second one.
        return buildPlan(level, route, from.getY(), to.getY());
    }

    /**
     * Heights go front to back: currentY carries the level out of each element into the next.
     * Turns stay level at the incoming height and only straights change it. With a fixed endY, the
     * precomputed capacity after each straight lets it stop short of the target when later
     * straights can still make up the rest.
     */
    private static RailPlan buildPlan(ServerLevel level, List<BlockPos> vertices,
                                      Integer startY, Integer endY) {
        vertices = simplifyCollinear(vertices);
        List<HorizontalElement> elements = createHorizontalElements(vertices);
        PlanBuilder builder = new PlanBuilder();
        int[] gradeCapacityAfter = remainingGradeCapacity(elements);
        // A free start height is the averaged terrain at the first point.
        int currentY = startY == null
                ? averagedSurface(level, elements.getFirst().first().getX(), elements.getFirst().first().getZ())
                : startY;
        for (int i = 0; i < elements.size(); i++) {
            HorizontalElement element = elements.get(i);
            if (element instanceof StraightElement straight) {
                currentY = appendProfiledStraight(level, builder, straight, currentY, endY, gradeCapacityAfter[i]);
            } else if (element instanceof TurnElement(BlockPos firstPoint, BlockPos secondPoint, CardinalDirection firstDirection, CardinalDirection secondDirection)) {
                BlockPos first = atY(firstPoint, currentY);
                BlockPos second = atY(secondPoint, currentY);
                // The second axis is passed reversed, the same convention the sloped sections in
                // appendProfiledStraight use.
                builder.curve(first, second, firstDirection, secondDirection.opposite());
            }
        }
        // The last element is always a straight, which targets endY when no capacity remains after
        // it; a mismatch means the clamps could not reach endY within the grade allowed.
        if (endY != null && currentY != endY) {
            throw new IllegalArgumentException("route cannot preserve endpoint height "
                    + currentY + " -> " + endY + " at " + vertices.getLast().toShortString());
        }
        return builder.build();
    }

    /**
     * Drops repeated points and any middle point where the next leg continues the previous one:
     * zero cross product and positive dot product. Example: (0,0),(5,0),(9,0) becomes (0,0),(9,0).
     * A reversal such as (0,0),(5,0),(2,0) has a negative dot and is kept, so
     * createHorizontalElements can reject it. The products are computed in long to avoid overflow.
     */
    private static List<BlockPos> simplifyCollinear(List<BlockPos> input) {
        List<BlockPos> result = new ArrayList<>(input.size());
        for (BlockPos point : input) {
            if (!result.isEmpty() && result.getLast().equals(point)) {
                continue;
            }
            // Repeats so a chain of several collinear points collapses into one leg.
            while (result.size() >= 2) {
                BlockPos first = result.get(result.size() - 2);
                BlockPos middle = result.getLast();
                long firstDx = middle.getX() - first.getX();
                long firstDz = middle.getZ() - first.getZ();
                long secondDx = point.getX() - middle.getX();
                long secondDz = point.getZ() - middle.getZ();
                long cross = firstDx * secondDz - firstDz * secondDx;
                long dot = firstDx * secondDx + firstDz * secondDz;
                if (cross != 0 || dot <= 0) {
                    break;
                }
                result.removeLast();
            }
            result.add(point);
        }
        return result;
    }

    /**
     * Anchors already on track or a platform fix the height; structure anchors return null so the
     * terrain decides.
     */
    private static Integer anchoredY(RailAnchor anchor) {
        return switch (anchor.kind()) {
            case SPAWN, STATION, TRACK_CONNECTION -> anchor.pos().getY();
            case VILLAGE, PILLAGER_OUTPOST, WOODLAND_MANSION -> null;
        };
    }

    private static boolean isStructureDestination(AnchorKind kind) {
        return kind == AnchorKind.VILLAGE
                || kind == AnchorKind.PILLAGER_OUTPOST
                || kind == AnchorKind.WOODLAND_MANSION;
    }

    /**
     * Example: a clearance of 16 gives 40; small clearances still give at least 32 blocks.
     */
    private static int approachDistance(AnchorKind kind) {
        return Math.max(32, Config.STRUCTURE_CLEARANCE.get() * 2 + 8);
    }

    /**
     * Every consecutive vertex pair must be cardinal. Each interior vertex becomes a quarter turn
     * of radius r: the straight before it stops r blocks short, the turn ends r blocks past it
     * along the new direction, and the next straight starts there.
     */
    private static List<HorizontalElement> createHorizontalElements(List<BlockPos> vertices) {
        if (vertices.size() < 2) {
            throw new IllegalArgumentException("route has fewer than two vertices");
        }
        int segmentCount = vertices.size() - 1;
        CardinalDirection[] directions = new CardinalDirection[segmentCount];
        int[] lengths = new int[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            directions[i] = CardinalDirection.between(vertices.get(i), vertices.get(i + 1));
            lengths[i] = horizontalDistance(vertices.get(i), vertices.get(i + 1));
        }
        int[] radii = new int[vertices.size()];
        for (int i = 1; i < vertices.size() - 1; i++) {
            // Each neighbouring segment offers at most half its length minus two blocks, so two
            // turns sharing a segment use at most its length minus two, leaving a straight of at
            // least two blocks. Example: segments of 40 and 100 with radius 24 give min(24, 19,
            // 49) = 19.
            int availableBefore = Math.max(0, (lengths[i - 1] - 2) / 2);
            int availableAfter = Math.max(0, (lengths[i] - 2) / 2);
            radii[i] = Math.min(turnRadius(), Math.min(availableBefore, availableAfter));
            // If even the shrunk radius is below the minimum, the route is rejected rather than
            // bent more sharply.
            if (radii[i] < CREATE_MIN_TURN) {
                throw new IllegalArgumentException("route contains a turn too tight for Create at "
                        + vertices.get(i).toShortString() + " (radius " + radii[i] + ")");
            }
        }

        List<HorizontalElement> result = new ArrayList<>();
        for (int i = 0; i < segmentCount; i++) {
            // The first straight starts at the route start and the last ends at the route end; all
            // others are trimmed by the neighbouring turn radii.
            BlockPos first = i == 0 ? vertices.get(i)
                    : offset(vertices.get(i), directions[i], radii[i]);
            BlockPos second = i == segmentCount - 1 ? vertices.get(i + 1)
                    : offset(vertices.get(i + 1), directions[i], -radii[i + 1]);
            if (!first.equals(second)) {
                // Leading margin when a turn precedes this straight, trailing margin when one
                // follows it.
                result.add(new StraightElement(first, second, directions[i],
                        i > 0, i < segmentCount - 1));
            }
            if (i < segmentCount - 1) {
                // A reversal cannot be made with a single turn.
                if (directions[i].opposite().equals(directions[i + 1])) {
                    throw new IllegalArgumentException("route contains a 180-degree turn at "
                            + vertices.get(i + 1).toShortString());
                }
                BlockPos turnStart = second;
                BlockPos turnEnd = offset(vertices.get(i + 1), directions[i + 1], radii[i + 1]);
                result.add(new TurnElement(turnStart, turnEnd, directions[i], directions[i + 1]));
            }
        }
        return result;
    }

    /**
     * Returns the height reached at the straight's end. The part between the flat margins is split
     * into spans of up to 48 blocks; each moves toward the median terrain at its far end by at
     * most span / GRADE_RUN_PER_BLOCK. A forced end height bounds each step further, so the target
     * stays reachable and the track never overshoots or dips back.
     */
    private static int appendProfiledStraight(ServerLevel level, PlanBuilder builder,
                                              StraightElement straight, int startY, Integer forcedEndY,
                                              int gradeCapacityAfter) {
        int length = horizontalDistance(straight.first(), straight.second());
        int y = startY;
        BlockPos sectionStart = straight.first();
        // Keep a short flat stretch next to each turn so the curves themselves stay level.
        int leadingFlat = straight.leadingFlat() ? Math.min(TURN_GRADE_MARGIN, length) : 0;
        // The trailing margin takes what the leading one leaves. Example: length 12 with both
        // margins gives 8 leading and 4 trailing, leaving nothing to profile.
        int trailingFlat = straight.trailingFlat()
                ? Math.min(TURN_GRADE_MARGIN, Math.max(0, length - leadingFlat))
                : 0;
        if (leadingFlat > 0) {
            BlockPos flatEnd = offset(straight.first(), straight.direction(), leadingFlat);
            builder.flat(atY(straight.first(), y), atY(flatEnd, y), straight.direction());
            sectionStart = flatEnd;
        }
        int profileLength = length - leadingFlat - trailingFlat;
        // Fail early when a fixed endpoint height cannot be reached with the remaining grade capacity.
        if (forcedEndY != null) {
            // Example: 80 profiled blocks at a grade run of 4 allow 20 blocks of height change
            // here, plus what later straights can add.
            int maxDelta = profileLength / Config.GRADE_RUN_PER_BLOCK.get()
                    + gradeCapacityAfter;
            int requiredDelta = Math.abs(forcedEndY - y);
            if (requiredDelta > maxDelta) {
                throw new IllegalArgumentException("endpoint height delta " + requiredDelta
                        + " needs " + (requiredDelta * Config.GRADE_RUN_PER_BLOCK.get())
                        + " grade blocks, only "
                        + (profileLength + gradeCapacityAfter * Config.GRADE_RUN_PER_BLOCK.get())
                        + " available across the remaining route near "
                        + straight.second().toShortString());
            }
        }
        int travelled = 0;
        while (travelled < profileLength) {
            // A leftover shorter than one grade run could not change height, so it joins this
            // span. Example: 50 profiled blocks at a grade run of 4 form one 50-block span instead
            // of 48 plus 2.
            int span = Math.min(PROFILE_SPAN, profileLength - travelled);
            int remainder = profileLength - travelled - span;
            if (remainder > 0 && remainder < Config.GRADE_RUN_PER_BLOCK.get()) {
                span += remainder;
            }
            travelled += span;
            BlockPos sectionEnd = offset(straight.first(), straight.direction(), leadingFlat + travelled);
            int remainingAfter = profileLength - travelled;
            // The forced height is targeted directly only in the final span, and only when no
            // later straight has grade capacity; elsewhere the terrain sets the target and the
            // clamps below steer toward the forced height.
            int desiredY = forcedEndY != null && remainingAfter == 0 && gradeCapacityAfter == 0
                    ? forcedEndY
                    : averagedSurface(level, sectionEnd.getX(), sectionEnd.getZ());
            int maxDelta = span / Config.GRADE_RUN_PER_BLOCK.get();
            // Example: a 48-block span at a grade run of 4 moves at most 12 blocks.
            int nextY = Mth.clamp(desiredY, y - maxDelta, y + maxDelta);
            if (forcedEndY != null) {
                int reachableAfter = remainingAfter / Config.GRADE_RUN_PER_BLOCK.get()
                        + gradeCapacityAfter;
                // Keeps the target within reach of what remains of this straight plus the later
                // straights.
                nextY = Mth.clamp(nextY, forcedEndY - reachableAfter, forcedEndY + reachableAfter);
                // never leave a hollow cut-and-return inside a profiled straight
                if (forcedEndY < y) {
                    nextY = Mth.clamp(nextY, forcedEndY, y);
                } else if (forcedEndY > y) {
                    nextY = Mth.clamp(nextY, y, forcedEndY);
                }
                // Holds the height within the band between this straight's start height and the
                // target, so no hump or hollow forms.
                nextY = Mth.clamp(nextY,
                        Math.min(startY, forcedEndY), Math.max(startY, forcedEndY));
            }
            // retain a small deadband, but cancel it if it would make a bounded endpoint impossible
            int reachableAfter = remainingAfter / Config.GRADE_RUN_PER_BLOCK.get()
                    + gradeCapacityAfter;
            // Changes of one block are dropped to avoid tiny steps, but only while the target
            // stays reachable without this step.
            if (Math.abs(nextY - y) <= 1
                    && (forcedEndY == null || Math.abs(forcedEndY - y) <= reachableAfter)) {
                nextY = y;
            }

            BlockPos first = atY(sectionStart, y);
            BlockPos second = atY(sectionEnd, nextY);
            // Level spans become flat runs; a height change is emitted as a curve between the two
            // ends on the same axis.
            if (nextY == y) {
                builder.flat(first, second, straight.direction());
            } else {
                builder.curve(first, second, straight.direction(), straight.direction().opposite());
            }
            sectionStart = sectionEnd;
            y = nextY;
        }
        if (!sectionStart.equals(straight.second())) {
            // finish the trailing flat stretch at the final height
            builder.flat(atY(sectionStart, y), atY(straight.second(), y), straight.direction());
        }
        return y;
    }

    /**
     * For each element index, the total height change the straights after it can make: the sum of
     * profiledLength / GRADE_RUN_PER_BLOCK, filled from the back. Turns add nothing because they
     * stay level. Example: profiled lengths [40, turn, 80] at a grade run of 4 give [20, 20, 0].
     */
    private static int[] remainingGradeCapacity(List<HorizontalElement> elements) {
        int[] after = new int[elements.size()];
        int capacity = 0;
        for (int i = elements.size() - 1; i >= 0; i--) {
            after[i] = capacity;
            if (elements.get(i) instanceof StraightElement straight) {
                capacity += profiledLength(straight) / Config.GRADE_RUN_PER_BLOCK.get();
            }
        }
        return after;
    }

    /**
     * Must match the margin arithmetic in appendProfiledStraight, or the capacity budget would
     * disagree with what each straight actually grades.
     */
    private static int profiledLength(StraightElement straight) {
        int length = horizontalDistance(straight.first(), straight.second());
        int leadingFlat = straight.leadingFlat() ? Math.min(TURN_GRADE_MARGIN, length) : 0;
        int trailingFlat = straight.trailingFlat()
                ? Math.min(TURN_GRADE_MARGIN, Math.max(0, length - leadingFlat))
                : 0;
        return length - leadingFlat - trailingFlat;
    }

    /**
     * Median of nine surface samples: the centre, four along the axes at the configured radius,
     * and four diagonals at half that radius (at least one block). A single spike or pit cannot
     * move the median. Example: radius 6 puts the diagonals 3 blocks out on each axis, and the
     * result is element 4 of the sorted nine.
     */
    private static int averagedSurface(ServerLevel level, int x, int z) {
        int radius = Config.TERRAIN_AVERAGING_RADIUS.get();
        int diagonal = Math.max(1, radius / 2);
        int[] samples = {
                sampleSurface(level, x, z),
                sampleSurface(level, x + radius, z),
                sampleSurface(level, x - radius, z),
                sampleSurface(level, x, z + radius),
                sampleSurface(level, x, z - radius),
                sampleSurface(level, x + diagonal, z + diagonal),
                sampleSurface(level, x + diagonal, z - diagonal),
                sampleSurface(level, x - diagonal, z + diagonal),
                sampleSurface(level, x - diagonal, z - diagonal)
        };
        Arrays.sort(samples);
        return samples[samples.length / 2];
    }

    private static int sampleSurface(ServerLevel level, int x, int z) {
        return RouteHeightSampler.surface(level, x, z);
    }

    /**
     * Flattens to y 0 so equality between positions depends on x and z only.
     */
    private static BlockPos horizontal(BlockPos pos) {
        return new BlockPos(pos.getX(), 0, pos.getZ());
    }

    private static BlockPos atY(BlockPos pos, int y) {
        return new BlockPos(pos.getX(), y, pos.getZ());
    }

    /**
     * Steps distance blocks along a cardinal direction; a negative distance steps backward.
     */
    private static BlockPos offset(BlockPos pos, CardinalDirection direction, int distance) {
        return pos.offset(direction.dx() * distance, 0, direction.dz() * distance);
    }

    /**
     * Manhattan distance, which for the cardinal segments used here is the block length.
     */
    private static int horizontalDistance(BlockPos first, BlockPos second) {
        return Math.abs(second.getX() - first.getX()) + Math.abs(second.getZ() - first.getZ());
    }

    /**
     * Always returns the freshly computed terminal. Saved data keeps the first terminal seen for
     * each anchor; a later different result is only logged, and the stored one is not used for
     * routing.
     */
    private static BlockPos resolveTerminal(ServerLevel level, RailAnchor anchor, BlockPos toward,
                                            int distance, VillageZoneIndex villageZones,
                                            RailwaySavedData data) {
        BlockPos terminal = approachTerminal(level, horizontal(anchor.pos()), toward, distance, villageZones);
        data.villageTerminal(anchor.id()).ifPresentOrElse(existing -> {
            if (!existing.equals(terminal)) {
                LogGate.devInfo("Village {} approach terminal {} (cached reference {})",
                        anchor.pos().toShortString(), terminal.toShortString(), existing.toShortString());
            }
        }, () -> data.setVillageTerminal(anchor.id(), terminal));
        return terminal;
    }

    /**
     * Finds a point outside the structure at least distance blocks from the anchor. A village zone
     * containing the anchor is first asked for an exit toward the other end. Otherwise nine rays
     * are tested, one toward the other end and eight 45 degrees apart, every 8 blocks out to 160,
     * skipping points inside a village zone or near a structure.
     */
    private static BlockPos approachTerminal(ServerLevel level, BlockPos anchor, BlockPos toward,
                                             int distance, VillageZoneIndex villageZones) {
        double dx = toward.getX() - anchor.getX();
        double dz = toward.getZ() - anchor.getZ();
        double length = Math.hypot(dx, dz);
        // The other end lies within a block of the anchor, leaving no direction to aim, so the
        // anchor itself is returned.
        if (length < 1) {
            return anchor;
        }
        // If the anchor sits inside a village zone, prefer that zone's exit facing the other endpoint.
        for (VillageExclusionZone zone : villageZones.zonesContaining(anchor.getX(), anchor.getZ())) {
            BlockPos outside = zone.stationOutside(anchor, toward, distance);
            // An exit that lands in a blocking zone is skipped and the next containing zone is
            // tried.
            if (!villageZones.blocksPoint(outside.getX(), outside.getZ())) {
                return outside;
            }
        }
        // Otherwise scan outward toward the other endpoint and along the eight compass directions,
        // keeping the cheapest point clear of village zones and structures.
        List<double[]> directions = new ArrayList<>();
        if (length >= 1) {
            directions.add(new double[]{dx / length, dz / length});
        }
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            directions.add(new double[]{Math.cos(angle), Math.sin(angle)});
        }
        StructureAvoidance avoidance = new StructureAvoidance(level);
        BlockPos best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (double[] direction : directions) {
            for (int offset = distance; offset <= 160; offset += 8) {
                BlockPos candidate = new BlockPos(
                        anchor.getX() + (int) Math.round(direction[0] * offset), 0,
                        anchor.getZ() + (int) Math.round(direction[1] * offset));
                if (villageZones.blocksPoint(candidate.getX(), candidate.getZ())
                        || avoidance.isNearStructure(candidate.getX(), candidate.getZ(), Config.STRUCTURE_CLEARANCE.get())) {
                    continue;
                }
                // The squared offset weighs 10,000 times more than the squared distance to the
                // other end, so shorter offsets are favoured, and at equal offsets the point
                // nearer the other end wins. Example: offsets 32 and 40 differ by 57,600 in cost.
                double cost = offset * offset * 100.0 + candidate.distSqr(toward) * 0.01;
                if (cost < bestCost) {
                    best = candidate;
                    bestCost = cost;
                }
            }
        }
        // No ray had a free point; a distance above 160 also leaves no offsets to test.
        if (best == null) {
            throw new IllegalArgumentException("could not find a structure-safe village railway terminal");
        }
        return best;
    }

    /**
     * Axis-aligned straight from first to second; the flags request level margins at the ends that
     * meet a turn.
     */
    private record StraightElement(BlockPos first, BlockPos second, CardinalDirection direction,
                                   boolean leadingFlat, boolean trailingFlat) implements HorizontalElement {}

    /**
     * Quarter turn from first, entered along firstDirection, to second, left along
     * secondDirection.
     */
    private record TurnElement(BlockPos first, BlockPos second,
                               CardinalDirection firstDirection, CardinalDirection secondDirection) implements HorizontalElement {}

    /**
     * Unit step along x or z; between rejects diagonal and zero steps.
     */
    private record CardinalDirection(int dx, int dz) {
        static CardinalDirection between(BlockPos first, BlockPos second) {
            int dx = Integer.signum(second.getX() - first.getX());
            int dz = Integer.signum(second.getZ() - first.getZ());
            if ((dx == 0) == (dz == 0)) {
                throw new IllegalArgumentException("route segment is not cardinal: "
                        + first.toShortString() + " -> " + second.toShortString());
            }
            return new CardinalDirection(dx, dz);
        }

        CardinalDirection opposite() {
            return new CardinalDirection(-dx, -dz);
        }

        Vec3 vector() {
            return new Vec3(dx, 0, dz);
        }

        /**
         * Track shape along the step's axis: XO for x, ZO for z.
         */
        TrackShape shape() {
            return dx != 0 ? TrackShape.XO : TrackShape.ZO;
        }
    }

    /**
     * Collects runs and curves in call order. Each curve end must coincide with a run end: the
     * last run is marked if it already ends there, otherwise a one-piece run is added. The next
     * flat piece starts one block past that shared position and opens a new run, because marked
     * runs and one-piece runs are never extended.
     */
    private static final class PlanBuilder {
        private final List<TrackRun> runs = new ArrayList<>();
        private final List<CurveBlueprint> curves = new ArrayList<>();

        private static boolean sameDirection(TrackRun run, CardinalDirection direction) {
            // A single-piece run has no travel direction, so it is never extended.
            if (run.pieceCount() == 1) {
                return false;
            }
            return Integer.signum(run.end().getX() - run.start().getX()) == direction.dx()
                    && Integer.signum(run.end().getZ() - run.start().getZ()) == direction.dz();
        }

        /**
         * A piece starting where the last run ends is merged into it when that run is unmarked and
         * runs the same way; a piece starting anywhere else always opens a new run.
         */
        void flat(BlockPos first, BlockPos second, CardinalDirection direction) {
            TrackShape shape = direction.shape();
            if (runs.isEmpty()) {
                runs.add(new TrackRun(first, second, shape, false, false));
                return;
            }
            TrackRun last = runs.getLast();
            BlockPos start = first;
            if (last.end().equals(first)) {
                if (last.shape() != shape) {
                    throw new IllegalArgumentException("incompatible endpoint axes at " + first.toShortString());
                }
                // A zero-length continuation adds nothing, while a shape mismatch at a shared
                // point is rejected above.
                if (first.equals(second)) {
                    return;
                }
                // the shared position already belongs to the previous run; start one block later
                start = first.offset(direction.dx(), 0, direction.dz());
                // merge only unmarked same-axis continuations, preserving branch identities
                if (!last.endCurveEndpoint() && sameDirection(last, direction)) {
                    runs.set(runs.size() - 1, last.withEnd(second, false));
                    return;
                }
            }
            runs.add(new TrackRun(start, second, shape, false, false));
        }

        /**
         * Both ends are registered with the run list before the curve is stored, so every curve
         * end matches a run end of the right shape.
         */
        void curve(BlockPos first, BlockPos second, CardinalDirection firstAxis, CardinalDirection secondAxis) {
            ensureCurveEndpoint(first, firstAxis.shape());
            ensureCurveEndpoint(second, secondAxis.shape());
            curves.add(new CurveBlueprint(first, second,
                    firstAxis.vector(), secondAxis.vector()));
        }

        private void ensureCurveEndpoint(BlockPos pos, TrackShape shape) {
            if (!runs.isEmpty() && runs.getLast().end().equals(pos)) {
                TrackRun current = runs.getLast();
                if (current.shape() != shape) {
                    throw new IllegalArgumentException("incompatible endpoint axes at " + pos.toShortString());
                }
                if (!current.endCurveEndpoint()) {
                    runs.set(runs.size() - 1, current.withEndCurveEndpoint());
                }
                return;
            }
            // no run ends here yet: mark the curve endpoint with a single-piece run
            runs.add(new TrackRun(pos, pos, shape, true, true));
        }

        RailPlan build() {
            return new RailPlan(runs, curves);
        }
    }
}
