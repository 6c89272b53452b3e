/*
 * Indexes the railway plans already stored in saved data and checks a candidate edge's plan
 * against them, throwing IllegalArgumentException at the first conflict. The index is built from
 * every edge that has a plan and is not FAILED_FATAL. It is cached per saved-data object and
 * reused while the source list and the configured corridor half width are unchanged. Straight runs
 * and curve envelopes are bucketed by chunk, while real track pieces and rasterised curve blocks
 * are keyed by exact block position. validate checks runs first, then exact curve occupancy, then
 * curve envelopes, and returns the number of blocks where the candidate reuses an existing
 * centerline.
 */
package fun.lzy1.c1.materialize;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * The four maps are filled only by the constructor and are only read after it returns.
 */
final class RailCorridorIndex {
    // Railways may share one exact corridor center line, but must not run nearly parallel.
    private static final int MIN_PARALLEL_OVERLAP_BLOCKS = 24;
    /**
     * Besides limiting the lateral gap, this pads each run's bounding box when it is indexed, so a
     * nearby parallel run in a neighbouring chunk is still found.
     */
    private static final int MAX_PARALLEL_LATERAL_GAP_BLOCKS = 8;
    /**
     * Parallel runs within the lateral limit are rejected only when their heights differ by at
     * most this many blocks.
     */
    private static final int MAX_STACKED_CORRIDOR_HEIGHT_BLOCKS = 32;
    /**
     * Weak keys let an entry disappear once its saved-data object is no longer referenced
     * elsewhere.
     */
    private static final Map<RailwaySavedData, CachedIndex> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One entry is stored under every chunk its padded bounds touch, so the same entry can appear
     * in several lists.
     */
    private final Map<Long, List<RunEntry>> runsByChunk = new HashMap<>();
    private final Map<Long, List<CurveEntry>> curvesByChunk = new HashMap<>();
    /**
     * Keyed by BlockPos.asLong of every real track piece, including the plan's first and last
     * pieces.
     */
    private final Map<Long, List<PointEntry>> realTrackByPosition = new HashMap<>();
    /**
     * Keyed by BlockPos.asLong of rasterised curve blocks; curve endpoints are left out by
     * fakeTrackPositions.
     */
    private final Map<Long, List<PointEntry>> curveTrackByPosition = new HashMap<>();

    private RailCorridorIndex(List<SourcePlan> sources) {
        for (SourcePlan source : sources) {
            add(source);
        }
    }

    /**
     * Rebuilds the source list on every call and compares it by list and record equality. The half
     * width is part of the key because add uses it to size the curve bounds. On any mismatch the
     * whole index is rebuilt and replaces the cached one.
     */
    static RailCorridorIndex from(RailwaySavedData data) {
        List<SourcePlan> sources = sourcePlans(data);
        int corridorHalfWidth = Config.CORRIDOR_HALF_WIDTH.get();
        CachedIndex cached = CACHE.get(data);
        if (cached != null
                && cached.sources().equals(sources)
                && cached.corridorHalfWidth() == corridorHalfWidth) {
            return cached.index();
        }
        RailCorridorIndex rebuilt = new RailCorridorIndex(sources);
        CACHE.put(data, new CachedIndex(sources, corridorHalfWidth, rebuilt));
        return rebuilt;
    }

    static void clearCache() {
        CACHE.clear();
    }

    /**
     * A null plan is accepted without checks and returns 0. Because each check throws at its first
     * conflict, the later checks run only when the earlier ones pass.
     */
    int validate(RailEdge candidate) {
        RailPlan plan = candidate.plan();
        if (plan == null) {
            return 0;
        }
        int exactReuseBlocks = validateRuns(candidate.id(), plan);
        validateExactCurveOccupancy(candidate.id(), plan);
        validateCurveEnvelopes(candidate, plan);
        return exactReuseBlocks;
    }

    private void add(SourcePlan source) {
        RailPlan plan = source.plan();
        int corridorRadius = Config.CORRIDOR_HALF_WIDTH.get();
        // Example: a run from x=10 to x=40 at z=5 is padded to x 2..48 and z -3..13, so it is
        // stored in chunks cx 0..3 and cz -1..0.
        for (int i = 0; i < plan.runs().size(); i++) {
            TrackRun run = plan.runs().get(i);
            RunEntry entry = new RunEntry(source.edge(), i, run);
            indexBounds(
                    runsByChunk,
                    entry,
                    Math.min(run.start().getX(), run.end().getX()) - MAX_PARALLEL_LATERAL_GAP_BLOCKS,
                    Math.max(run.start().getX(), run.end().getX()) + MAX_PARALLEL_LATERAL_GAP_BLOCKS,
                    Math.min(run.start().getZ(), run.end().getZ()) - MAX_PARALLEL_LATERAL_GAP_BLOCKS,
                    Math.max(run.start().getZ(), run.end().getZ()) + MAX_PARALLEL_LATERAL_GAP_BLOCKS);
        }
        for (TrackPiece piece : plan.iteratePieces()) {
            addPoint(realTrackByPosition, piece.pos(), new PointEntry(source.edge(), piece.pos()));
        }
        for (int i = 0; i < plan.curves().size(); i++) {
            CurveBlueprint curve = plan.curves().get(i);
            // Curves need these values again at validation time, so the radius and envelope
            // centers are computed once here and kept in the entry.
            int radius = RailCorridorPreparer.curveCorridorRadius(curve);
            List<BlockPos> centers = envelopeCenters(curve, radius);
            CurveEntry entry = new CurveEntry(source.edge(), i, curve, radius, centers);
            // The bounds are padded by the curve radius plus the straight half width, so a
            // candidate whose own chunk range is within reach of this curve's envelope still finds
            // it.
            int minX = Math.min(curve.first().getX(), curve.second().getX()) - radius - corridorRadius;
            int maxX = Math.max(curve.first().getX(), curve.second().getX()) + radius + corridorRadius;
            int minZ = Math.min(curve.first().getZ(), curve.second().getZ()) - radius - corridorRadius;
            int maxZ = Math.max(curve.first().getZ(), curve.second().getZ()) + radius + corridorRadius;
            indexBounds(curvesByChunk, entry, minX, maxX, minZ, maxZ);
            for (BlockPos fakeTrack : fakeTrackPositions(curve)) {
                addPoint(
                        curveTrackByPosition,
                        fakeTrack,
                        new PointEntry(source.edge(), fakeTrack));
            }
        }
    }

    /**
     * Existing runs were padded when indexed, so the proposed run is looked up with its bare
     * bounds.
     */
    private int validateRuns(UUID candidateId, RailPlan plan) {
        int exactReuseBlocks = 0;
        for (TrackRun proposed : plan.runs()) {
            for (RunEntry entry : runsNear(proposed)) {
                // Skipping entries with the candidate's own id lets an edge that is already
                // indexed be checked again without clashing with its old plan.
                if (entry.edge().id().equals(candidateId)) {
                    continue;
                }
                TrackRun existing = entry.run();
                Optional<HorizontalCrossing> crossing =
                        perpendicularIntersection(proposed, existing);
                if (crossing.isPresent()) {
                    HorizontalCrossing at = crossing.get();
                    // Perpendicular runs at the same height would meet in one block, which the
                    // error message calls a Create cross.
                    if (proposed.start().getY() == existing.start().getY()) {
                        throw new IllegalArgumentException("route would create an unexpected "
                                + "Create cross at "
                                + at.atY(proposed.start().getY()).toShortString()
                                + " with edge " + entry.edge().id()
                                + " (required=" + proposed.shape()
                                + ", existing=" + existing.shape() + ")");
                    }
                    // At different heights a crossing is still rejected when the two clearance
                    // envelopes share any layer.
                    if (verticalEnvelopesOverlap(proposed.start().getY(), existing.start().getY())) {
                        throw new IllegalArgumentException("route loading gauge has insufficient "
                                + "vertical clearance at "
                                + at.atY(proposed.start().getY()).toShortString()
                                + " with edge " + entry.edge().id()
                                + " (trackY=" + proposed.start().getY()
                                + ", existingY=" + existing.start().getY()
                                + ", requiredSeparation>"
                                + Config.TRAIN_CLEARANCE_HEIGHT.get() + ")");
                    }
                }

                // Perpendicular pairs reach here too, but parallelOverlap returns NONE for
                // differing shapes, and its length of 0 skips them.
                ParallelOverlap overlap = parallelOverlap(proposed, existing);
                if (overlap.length() < MIN_PARALLEL_OVERLAP_BLOCKS) {
                    continue;
                }
                // The same lateral line and height means the candidate reuses the existing
                // corridor. The length is added once for every overlapping pair.
                if (overlap.exactCenterline()) {
                    exactReuseBlocks += overlap.length();
                    continue;
                }
                // Example: 30 overlapping blocks with lateralGap 4 and verticalGap 10 are
                // rejected. A lateralGap of 9 passes, and so does lateralGap 0 with verticalGap
                // 40.
                if (overlap.lateralGap() <= MAX_PARALLEL_LATERAL_GAP_BLOCKS
                        && overlap.verticalGap() <= MAX_STACKED_CORRIDOR_HEIGHT_BLOCKS) {
                    throw new IllegalArgumentException("route would create a parallel stacked "
                            + "railway corridor for " + overlap.length()
                            + " blocks beside edge " + entry.edge().id()
                            + " (lateralGap=" + overlap.lateralGap()
                            + ", verticalGap=" + overlap.verticalGap() + ")");
                }
            }
        }
        return exactReuseBlocks;
    }

    /**
     * Checks in two directions by exact block: the candidate's curve raster against existing real
     * pieces, then the candidate's real pieces against existing curve rasters.
     */
    private void validateExactCurveOccupancy(UUID candidateId, RailPlan plan) {
        for (CurveBlueprint curve : plan.curves()) {
            for (BlockPos fakeTrack : fakeTrackPositions(curve)) {
                PointEntry conflict = firstOther(realTrackByPosition.get(fakeTrack.asLong()), candidateId);
                if (conflict != null) {
                    throw curveCollision(fakeTrack, conflict.edge());
                }
            }
        }
        for (TrackPiece piece : plan.iteratePieces()) {
            PointEntry conflict = firstOther(curveTrackByPosition.get(piece.pos().asLong()), candidateId);
            if (conflict != null) {
                throw curveCollision(piece.pos(), conflict.edge());
            }
        }
    }

    /**
     * Compares three pairings: candidate curve envelopes against existing runs, candidate curve
     * envelopes against existing curve envelopes, and candidate runs against existing curve
     * envelopes. Nearby entries are gathered once from the candidate plan's chunk range.
     */
    private void validateCurveEnvelopes(RailEdge candidate, RailPlan plan) {
        UUID candidateId = candidate.id();
        Set<CurveEntry> nearbyCurves = curvesNear(plan);
        Set<RunEntry> nearbyRuns = runsNear(plan);
        int straightRadius = Config.CORRIDOR_HALF_WIDTH.get();
        for (CurveBlueprint curve : plan.curves()) {
            int radius = RailCorridorPreparer.curveCorridorRadius(curve);
            List<BlockPos> centers = envelopeCenters(curve, radius);
            for (BlockPos center : centers) {
                // The test uses the distance from an envelope center to the run's axis-aligned
                // bounds, against the curve radius plus the straight half width, and applies only
                // when the vertical envelopes overlap.
                for (RunEntry existing : nearbyRuns) {
                    if (existing.edge().id().equals(candidateId)
                            || distanceSquared(center, existing.run()) > square(radius + straightRadius)
                            || !verticalEnvelopesOverlap(center.getY(), existing.run().start().getY())) {
                        continue;
                    }
                    // A conflict next to a junction the two edges share, with matching track
                    // shape, is tolerated.
                    if (permitsSharedTangentEnvelope(
                            candidate,
                            plan,
                            existing.edge(),
                            center,
                            radius + straightRadius)) {
                        continue;
                    }
                    throw envelopeCollision(center, existing.edge());
                }
                for (CurveEntry existing : nearbyCurves) {
                    if (existing.edge().id().equals(candidateId)) {
                        continue;
                    }
                    // Two curve envelopes collide when their centers are closer horizontally than
                    // the sum of their radii and their vertical envelopes overlap.
                    int reach = radius + existing.radius();
                    for (BlockPos other : existing.centers()) {
                        if (horizontalDistanceSquared(center, other) > square(reach)
                                || !verticalEnvelopesOverlap(center.getY(), other.getY())) {
                            continue;
                        }
                        Optional<BlockPos> shared = compatibleSharedEndpoint(
                                candidate, plan, existing.edge());
                        // Both centers must lie within reach+1 Manhattan blocks of the shared
                        // endpoint for the overlap to be excused.
                        if (shared.isPresent()
                                && horizontalManhattan(center, shared.get()) <= reach + 1
                                && horizontalManhattan(other, shared.get()) <= reach + 1) {
                            continue;
                        }
                        throw envelopeCollision(center, existing.edge());
                    }
                }
            }
        }
        // Here the candidate's straight runs are tested against existing curve envelopes, with the
        // two roles reversed from the first pairing.
        for (TrackRun proposed : plan.runs()) {
            for (CurveEntry existing : nearbyCurves) {
                if (existing.edge().id().equals(candidateId)) {
                    continue;
                }
                int reach = straightRadius + existing.radius();
                for (BlockPos center : existing.centers()) {
                    if (distanceSquared(center, proposed) > square(reach)
                            || !verticalEnvelopesOverlap(center.getY(), proposed.start().getY())) {
                        continue;
                    }
                    if (permitsSharedTangentEnvelope(
                            candidate,
                            plan,
                            existing.edge(),
                            center,
                            reach)) {
                        continue;
                    }
                    throw envelopeCollision(center, existing.edge());
                }
            }
        }
    }

    /**
     * Example: with reach 5, a center at (10,64,10) and a shared endpoint at (14,64,12) are 6
     * Manhattan blocks apart, which is at most 6, so the overlap is allowed.
     */
    private static boolean permitsSharedTangentEnvelope(
            RailEdge candidate,
            RailPlan candidatePlan,
            RailEdge existing,
            BlockPos collisionCenter,
            int reach) {
        return compatibleSharedEndpoint(candidate, candidatePlan, existing)
                .filter(shared -> horizontalManhattan(collisionCenter, shared) <= reach + 1)
                .isPresent();
    }

    /**
     * Requires the edges to share a logical node and the existing edge to have a plan. An end
     * piece of the candidate must sit at the same position as an end piece of the existing edge,
     * with the same track shape. The candidate's first piece is tried before its last.
     */
    private static Optional<BlockPos> compatibleSharedEndpoint(
            RailEdge candidate,
            RailPlan candidatePlan,
            RailEdge existing) {
        if (!sharesLogicalEndpoint(candidate, existing) || existing.plan() == null) {
            return Optional.empty();
        }
        RailPlan existingPlan = existing.plan();
        List<BlockPos> candidateEndpoints =
                List.of(candidatePlan.firstPiece().pos(), candidatePlan.lastPiece().pos());
        List<BlockPos> existingEndpoints =
                List.of(existingPlan.firstPiece().pos(), existingPlan.lastPiece().pos());
        for (BlockPos proposed : candidateEndpoints) {
            for (BlockPos committed : existingEndpoints) {
                if (!proposed.equals(committed)) {
                    continue;
                }
                Optional<TrackShape> proposedShape = endpointShape(candidatePlan, proposed);
                Optional<TrackShape> committedShape = endpointShape(existingPlan, committed);
                // The isPresent guard stops two empty Optionals from counting as a shape match.
                if (proposedShape.isPresent() && proposedShape.equals(committedShape)) {
                    return Optional.of(proposed);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Endpoints are compared in both orientations, so edges joined head to tail also count.
     */
    private static boolean sharesLogicalEndpoint(RailEdge first, RailEdge second) {
        return first.from().equals(second.from())
                || first.from().equals(second.to())
                || first.to().equals(second.from())
                || first.to().equals(second.to());
    }

    /**
     * The first piece is checked before the last, so when both sit at the endpoint the first
     * piece's shape is returned.
     */
    private static Optional<TrackShape> endpointShape(RailPlan plan, BlockPos endpoint) {
        TrackPiece first = plan.firstPiece();
        if (first.pos().equals(endpoint)) {
            return Optional.of(first.shape());
        }
        TrackPiece last = plan.lastPiece();
        if (last.pos().equals(endpoint)) {
            return Optional.of(last.shape());
        }
        return Optional.empty();
    }

    private Set<RunEntry> runsNear(TrackRun run) {
        return collect(
                runsByChunk,
                Math.min(run.start().getX(), run.end().getX()),
                Math.max(run.start().getX(), run.end().getX()),
                Math.min(run.start().getZ(), run.end().getZ()),
                Math.max(run.start().getZ(), run.end().getZ()));
    }

    /**
     * Turns the plan's chunk range into block bounds. Example: minChunkX 2 and maxChunkX 3 give x
     * 32..63.
     */
    private Set<RunEntry> runsNear(RailPlan plan) {
        return collect(runsByChunk, plan.minChunkX() << 4, ((plan.maxChunkX() + 1) << 4) - 1,
                plan.minChunkZ() << 4, ((plan.maxChunkZ() + 1) << 4) - 1);
    }

    private Set<CurveEntry> curvesNear(RailPlan plan) {
        return collect(curvesByChunk, plan.minChunkX() << 4, ((plan.maxChunkX() + 1) << 4) - 1,
                plan.minChunkZ() << 4, ((plan.maxChunkZ() + 1) << 4) - 1);
    }

    /**
     * The LinkedHashSet drops entries stored under several chunks and keeps the order of the first
     * time each is met, so conflicts are checked in a repeatable order.
     */
    private static <T> Set<T> collect(
            Map<Long, List<T>> index,
            int minX,
            int maxX,
            int minZ,
            int maxZ) {
        Set<T> result = new LinkedHashSet<>();
        // The arithmetic shift rounds negatives down, so x=-1 maps to chunk -1, matching chunk
        // coordinates.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                List<T> entries = index.get(ChunkPos.asLong(cx, cz));
                if (entries != null) {
                    result.addAll(entries);
                }
            }
        }
        return result;
    }

    /**
     * Adds the entry to every chunk in the inclusive box, creating a list the first time a chunk
     * is used.
     */
    private static <T> void indexBounds(
            Map<Long, List<T>> index,
            T entry,
            int minX,
            int maxX,
            int minZ,
            int maxZ) {
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                index.computeIfAbsent(ChunkPos.asLong(cx, cz), ignored -> new ArrayList<>()).add(entry);
            }
        }
    }

    private static void addPoint(
            Map<Long, List<PointEntry>> index,
            BlockPos pos,
            PointEntry entry) {
        index.computeIfAbsent(pos.asLong(), ignored -> new ArrayList<>()).add(entry);
    }

    /**
     * Returns null when the position has no entries or when every entry belongs to the candidate.
     */
    private static PointEntry firstOther(List<PointEntry> entries, UUID candidateId) {
        if (entries == null) {
            return null;
        }
        for (PointEntry entry : entries) {
            if (!entry.edge().id().equals(candidateId)) {
                return entry;
            }
        }
        return null;
    }

    private static IllegalArgumentException curveCollision(BlockPos pos, RailEdge existing) {
        return new IllegalArgumentException("route curve would intersect existing railway "
                + "geometry at " + pos.toShortString() + " with edge " + existing.id());
    }

    private static IllegalArgumentException envelopeCollision(BlockPos pos, RailEdge existing) {
        return new IllegalArgumentException("route curve loading gauge would overlap existing "
                + "railway corridor near " + pos.toShortString() + " with edge " + existing.id()
                + " (state=" + existing.state() + ")");
    }

    /**
     * Each envelope spans from one block below the track to trackY+height-1. Example: with height
     * 4, tracks at 64 and 68 share layer 67 and overlap, while 64 and 69 do not. The separation
     * therefore has to exceed the height.
     */
    private static boolean verticalEnvelopesOverlap(int firstTrackY, int secondTrackY) {
        int height = Config.TRAIN_CLEARANCE_HEIGHT.get();
        int firstMin = firstTrackY - 1;
        int firstMax = firstTrackY + height - 1;
        int secondMin = secondTrackY - 1;
        int secondMax = secondTrackY + height - 1;
        return firstMin <= secondMax && secondMin <= firstMax;
    }

    /**
     * XO runs are measured along X with Z as the lateral offset, and any other shape is measured
     * along Z with X as the lateral offset. Example: X 0..30 at z=5, y=64 against X 10..50 at z=8,
     * y=70 gives length 21, lateralGap 3, verticalGap 6.
     */
    private static ParallelOverlap parallelOverlap(TrackRun first, TrackRun second) {
        if (first.shape() != second.shape()) {
            return ParallelOverlap.NONE;
        }
        boolean xAxis = first.shape() == TrackShape.XO;
        int firstLateral = xAxis ? first.start().getZ() : first.start().getX();
        int secondLateral = xAxis ? second.start().getZ() : second.start().getX();
        int firstStart = xAxis ? first.start().getX() : first.start().getZ();
        int firstEnd = xAxis ? first.end().getX() : first.end().getZ();
        int secondStart = xAxis ? second.start().getX() : second.start().getZ();
        int secondEnd = xAxis ? second.end().getX() : second.end().getZ();
        int overlapStart = Math.max(
                Math.min(firstStart, firstEnd),
                Math.min(secondStart, secondEnd));
        int overlapEnd = Math.min(
                Math.max(firstStart, firstEnd),
                Math.max(secondStart, secondEnd));
        // The length counts both ends, and disjoint ranges give 0.
        int length = Math.max(0, overlapEnd - overlapStart + 1);
        int lateralGap = Math.abs(firstLateral - secondLateral);
        int verticalGap = Math.abs(first.start().getY() - second.start().getY());
        return new ParallelOverlap(length, lateralGap, verticalGap, lateralGap == 0 && verticalGap == 0);
    }

    /**
     * Only an XO run paired with a ZO run can cross. The crossing takes X from the Z-running run
     * and Z from the X-running run, and each must fall inside the other run's range. Heights are
     * compared by the caller.
     */
    private static Optional<HorizontalCrossing> perpendicularIntersection(
            TrackRun first,
            TrackRun second) {
        if (first.shape() == second.shape()) {
            return Optional.empty();
        }
        TrackRun xRun;
        TrackRun zRun;
        if (first.shape() == TrackShape.XO && second.shape() == TrackShape.ZO) {
            xRun = first;
            zRun = second;
        } else if (first.shape() == TrackShape.ZO && second.shape() == TrackShape.XO) {
            xRun = second;
            zRun = first;
        } else {
            return Optional.empty();
        }
        int x = zRun.start().getX();
        int z = xRun.start().getZ();
        if (betweenInclusive(x, xRun.start().getX(), xRun.end().getX())
                && betweenInclusive(z, zRun.start().getZ(), zRun.end().getZ())) {
            return Optional.of(new HorizontalCrossing(x, z));
        }
        return Optional.empty();
    }

    /**
     * Measures squared horizontal distance to the run's bounding box, which for an axis-aligned
     * run is the segment itself. Long arithmetic keeps large coordinates from overflowing.
     */
    private static long distanceSquared(BlockPos point, TrackRun run) {
        int minX = Math.min(run.start().getX(), run.end().getX());
        int maxX = Math.max(run.start().getX(), run.end().getX());
        int minZ = Math.min(run.start().getZ(), run.end().getZ());
        int maxZ = Math.max(run.start().getZ(), run.end().getZ());
        long dx = point.getX() < minX ? (long) minX - point.getX()
                : point.getX() > maxX ? (long) point.getX() - maxX : 0L;
        long dz = point.getZ() < minZ ? (long) minZ - point.getZ()
                : point.getZ() > maxZ ? (long) point.getZ() - maxZ : 0L;
        return dx * dx + dz * dz;
    }

    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    private static long square(int value) {
        return (long) value * value;
    }

    private static boolean betweenInclusive(int value, int first, int second) {
        return value >= Math.min(first, second) && value <= Math.max(first, second);
    }

    /**
     * Centers within radius+1 Manhattan blocks of either curve end are dropped, so the envelope
     * checks leave the joints to the shared-endpoint and exact-block checks. The returned list is
     * immutable.
     */
    private static List<BlockPos> envelopeCenters(CurveBlueprint curve, int radius) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
            if (horizontalManhattan(center, curve.first()) > radius + 1
                    && horizontalManhattan(center, curve.second()) > radius + 1) {
                result.add(center);
            }
        }
        return List.copyOf(result);
    }

    private static int horizontalManhattan(BlockPos first, BlockPos second) {
        return Math.abs(first.getX() - second.getX()) + Math.abs(first.getZ() - second.getZ());
    }

    /**
     * Each rasterised entry gives an x and z offset as a key pair and a fractional height as its
     * value. These are floored, offset from the connection's first position and raised one block.
     * Positions equal to either curve end are skipped.
     */
    private static List<BlockPos> fakeTrackPositions(CurveBlueprint curve) {
        BezierConnection connection = CreateTrackCompat.buildConnection(curve);
        List<BlockPos> positions = new ArrayList<>();
        for (Map.Entry<Pair<Integer, Integer>, Double> entry :
                connection.rasterise().entrySet()) {
            BlockPos fakeTrack = new BlockPos(
                    entry.getKey().getFirst(),
                    Mth.floor(entry.getValue()),
                    entry.getKey().getSecond())
                    .offset(connection.bePositions.getFirst())
                    .above();
            if (!fakeTrack.equals(curve.first()) && !fakeTrack.equals(curve.second())) {
                positions.add(fakeTrack);
            }
        }
        return positions;
    }

    /**
     * The edge iteration order is kept, and that order is part of the equality used for the cache
     * key.
     */
    private static List<SourcePlan> sourcePlans(RailwaySavedData data) {
        List<SourcePlan> result = new ArrayList<>();
        for (RailEdge edge : data.edges()) {
            if (edge.plan() != null && edge.state() != EdgeState.FAILED_FATAL) {
                result.add(new SourcePlan(edge, edge.plan()));
            }
        }
        return List.copyOf(result);
    }

    private record SourcePlan(RailEdge edge, RailPlan plan) {
    }

    /**
     * Stores the inputs the index was built from, so from can tell whether the cached index is
     * still current.
     */
    private record CachedIndex(
            List<SourcePlan> sources,
            int corridorHalfWidth,
            RailCorridorIndex index) {
    }

    private record RunEntry(RailEdge edge, int runIndex, TrackRun run) {
    }

    /**
     * The radius and centers come from the same calls that validation makes for candidate curves.
     */
    private record CurveEntry(
            RailEdge edge,
            int curveIndex,
            CurveBlueprint curve,
            int radius,
            List<BlockPos> centers) {
    }

    private record PointEntry(RailEdge edge, BlockPos pos) {
    }

    /**
     * Carries only the horizontal point; the height is supplied when an error message is built.
     */
    private record HorizontalCrossing(int x, int z) {
        BlockPos atY(int y) {
            return new BlockPos(x, y, z);
        }
    }

    private record ParallelOverlap(
            int length,
            int lateralGap,
            int verticalGap,
            boolean exactCenterline) {
        /**
         * Its zero length makes validateRuns skip it, and its gaps sit at the maximum so no gap
         * test can pass by accident.
         */
        private static final ParallelOverlap NONE =
                new ParallelOverlap(0, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
}
