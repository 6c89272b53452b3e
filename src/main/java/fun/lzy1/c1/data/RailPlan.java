/*
 * Holds a solved rail route as straight track runs plus curves, and precomputes what callers
 * query: cumulative piece ends for indexing, map line segments, a chunk bounding box and a
 * validation hash. The pieces of all runs form one global index space, which pieceAt,
 * iteratePieces and pieceView expose without building a flat list. The map methods split the route
 * into placed and unplaced segments from a placed-piece count and a finalized-curve count. save
 * writes the runs, curves and ids; load rebuilds through the main constructor, so the derived
 * values are recomputed.
 */
package fun.lzy1.c1.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RailPlan {
    private final List<TrackRun> runs;
    private final List<CurveBlueprint> curves;
    private final List<LineSegment> mapSegments;
    private final int[] runEnds;
    private final int pieceCount;
    private final UUID routeId;
    private final UUID fromStation;
    private final UUID toStation;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    private final long validationHash;

    /**
     * Convenience form: a fresh random routeId, no stations, and a hash computed from the
     * geometry.
     */
    public RailPlan(List<TrackRun> runs, List<CurveBlueprint> curves) {
        this(runs, curves, UUID.randomUUID(), null, null, 0L);
    }

    public RailPlan(
            List<TrackRun> runs,
            List<CurveBlueprint> curves,
            UUID routeId,
            UUID fromStation,
            UUID toStation,
            long validationHash
    ) {
        // The lists are copied, so later changes to the caller's lists do not reach the plan.
        this.runs = List.copyOf(runs);
        this.curves = List.copyOf(curves);
        this.routeId = Objects.requireNonNull(routeId);
        this.fromStation = fromStation;
        this.toStation = toStation;
        // runEnds[i] is the total piece count through run i; runs of 3, 5 and 2 pieces give [3, 8,
        // 10] and pieceCount 10. addExact throws ArithmeticException instead of wrapping on
        // overflow.
        this.runEnds = new int[runs.size()];
        int count = 0;
        for (int i = 0; i < runs.size(); i++) {
            count = Math.addExact(count, runs.get(i).pieceCount());
            runEnds[i] = count;
        }
        this.pieceCount = count;
        // A plan needs at least a first and a last piece; an empty run list also fails here.
        if (this.pieceCount < 2) {
            throw new IllegalArgumentException("rail plan has fewer than two endpoints");
        }
        // Runs whose start equals their end are left off the map, while every curve gets a
        // segment.
        List<LineSegment> lines = new ArrayList<>(runs.size() + curves.size());
        for (TrackRun run : runs) {
            if (!run.start().equals(run.end())) {
                lines.add(new LineSegment(run.start(), run.end()));
            }
        }
        for (CurveBlueprint curve : curves) {
            lines.add(new LineSegment(curve.first(), curve.second()));
        }
        this.mapSegments = List.copyOf(lines);
        int minCx = Integer.MAX_VALUE;
        int maxCx = Integer.MIN_VALUE;
        int minCz = Integer.MAX_VALUE;
        int maxCz = Integer.MIN_VALUE;
        long computedHash = 0xcbf29ce484222325L;
        for (TrackRun run : runs) {
            // The shift by 4 floor-divides block coordinates by 16, so x = -1 maps to chunk -1 and
            // x = 16 maps to chunk 1.
            minCx = Math.min(minCx, Math.min(run.start().getX(), run.end().getX()) >> 4);
            maxCx = Math.max(maxCx, Math.max(run.start().getX(), run.end().getX()) >> 4);
            minCz = Math.min(minCz, Math.min(run.start().getZ(), run.end().getZ()) >> 4);
            maxCz = Math.max(maxCz, Math.max(run.start().getZ(), run.end().getZ()) >> 4);
            // The hash covers run endpoints and shapes and curve endpoints, but not curve axes.
            computedHash = mix(computedHash, run.start().asLong());
            computedHash = mix(computedHash, run.end().asLong());
            computedHash = mix(computedHash, run.shape().ordinal());
        }
        for (CurveBlueprint curve : curves) {
            minCx = Math.min(minCx, Math.min(curve.first().getX(), curve.second().getX()) >> 4);
            maxCx = Math.max(maxCx, Math.max(curve.first().getX(), curve.second().getX()) >> 4);
            minCz = Math.min(minCz, Math.min(curve.first().getZ(), curve.second().getZ()) >> 4);
            maxCz = Math.max(maxCz, Math.max(curve.first().getZ(), curve.second().getZ()) >> 4);
            computedHash = mix(computedHash, curve.first().asLong());
            computedHash = mix(computedHash, curve.second().asLong());
        }
        this.minChunkX = minCx == Integer.MAX_VALUE ? 0 : minCx;
        this.maxChunkX = maxCx == Integer.MIN_VALUE ? 0 : maxCx;
        this.minChunkZ = minCz == Integer.MAX_VALUE ? 0 : minCz;
        this.maxChunkZ = maxCz == Integer.MIN_VALUE ? 0 : maxCz;
        // A nonzero hash passed in wins; zero, which load passes when the tag lacks the key, means
        // the hash is computed from the geometry.
        this.validationHash = validationHash == 0L ? computedHash : validationHash;
    }

    public static RailPlan load(CompoundTag tag) {
        List<TrackRun> runs = new ArrayList<>();
        tag.getList("runs", Tag.TAG_COMPOUND).forEach(run -> runs.add(TrackRun.load((CompoundTag) run)));
        List<CurveBlueprint> curves = new ArrayList<>();
        tag.getList("curves", Tag.TAG_COMPOUND).forEach(curve -> curves.add(CurveBlueprint.load((CompoundTag) curve)));
        // A tag without routeId gets a new random id on every load, and missing stations stay
        // null. The saved chunk bounds are not read back, because the constructor recomputes them.
        UUID routeId = tag.hasUUID("routeId") ? tag.getUUID("routeId") : UUID.randomUUID();
        UUID fromStation = tag.hasUUID("fromStation") ? tag.getUUID("fromStation") : null;
        UUID toStation = tag.hasUUID("toStation") ? tag.getUUID("toStation") : null;
        return new RailPlan(runs, curves, routeId, fromStation, toStation, tag.getLong("validationHash"));
    }

    // One FNV-1a style step: xor the value in, then multiply by the 64-bit FNV prime.
    private static long mix(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001b3L;
    }

    public List<TrackRun> runs() {
        return runs;
    }

    public List<CurveBlueprint> curves() {
        return curves;
    }

    public UUID routeId() {
        return routeId;
    }

    public Optional<UUID> fromStation() {
        return Optional.ofNullable(fromStation);
    }

    public Optional<UUID> toStation() {
        return Optional.ofNullable(toStation);
    }

    public int minChunkX() {
        return minChunkX;
    }

    public int maxChunkX() {
        return maxChunkX;
    }

    public int minChunkZ() {
        return minChunkZ;
    }

    public int maxChunkZ() {
        return maxChunkZ;
    }

    public long validationHash() {
        return validationHash;
    }

    public int pieceCount() {
        return pieceCount;
    }

    public int segmentCount() {
        return runs.size();
    }

    public List<LineSegment> lineSegmentsForMap() {
        return mapSegments;
    }

    /**
     * Walks the runs in order and gives each as many of the placed pieces as it holds. When a run
     * has at least two, a line goes from its start to its last placed piece. With runs of 3, 5 and
     * 2 pieces and placedPieces 5, run 0 gets its full line, run 1 gets start to piece 1, and run
     * 2 gets nothing. The first finalizedCurves curves follow, and both counts are clamped to
     * valid ranges.
     */
    public List<LineSegment> materializedLineSegmentsForMap(int placedPieces, int finalizedCurves) {
        int remaining = Math.max(0, Math.min(placedPieces, pieceCount));
        List<LineSegment> result = new ArrayList<>(runs.size() + curves.size());
        for (TrackRun run : runs) {
            if (remaining <= 0) {
                break;
            }
            int present = Math.min(remaining, run.pieceCount());
            if (present >= 2) {
                result.add(new LineSegment(run.start(), run.pieceAt(present - 1).pos()));
            }
            remaining -= present;
        }
        int curveCount = Math.max(0, Math.min(finalizedCurves, curves.size()));
        for (int i = 0; i < curveCount; i++) {
            CurveBlueprint curve = curves.get(i);
            result.add(new LineSegment(curve.first(), curve.second()));
        }
        return List.copyOf(result);
    }

    /**
     * Each run not fully placed contributes a line from its last placed piece, or from its start
     * if none is placed, to its end. With the same runs and 5 placed, run 1 yields piece 1 to its
     * end and run 2 yields start to end. The curves from index finalizedCurves onward follow.
     */
    public List<LineSegment> remainingLineSegmentsForMap(int placedPieces, int finalizedCurves) {
        int remainingPlaced = Math.max(0, Math.min(placedPieces, pieceCount));
        List<LineSegment> result = new ArrayList<>(runs.size() + curves.size());
        for (TrackRun run : runs) {
            int present = Math.min(remainingPlaced, run.pieceCount());
            if (present < run.pieceCount()) {
                BlockPos first = present == 0 ? run.start() : run.pieceAt(present - 1).pos();
                if (!first.equals(run.end())) {
                    result.add(new LineSegment(first, run.end()));
                }
            }
            remainingPlaced -= present;
        }
        int curveStart = Math.max(0, Math.min(finalizedCurves, curves.size()));
        for (int i = curveStart; i < curves.size(); i++) {
            CurveBlueprint curve = curves.get(i);
            result.add(new LineSegment(curve.first(), curve.second()));
        }
        return List.copyOf(result);
    }

    /**
     * With runEnds [3, 8, 10], index 3 lands in run 1 at local index 0, and index 2 lands in run 0
     * at local index 2. A run with no pieces repeats the previous end and is never chosen.
     */
    public TrackPiece pieceAt(int index) {
        if (index < 0 || index >= pieceCount) {
            throw new IndexOutOfBoundsException(index);
        }
        // Binary search for the run whose cumulative end is the first one past index.
        int low = 0;
        int high = runEnds.length - 1;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (index < runEnds[middle]) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        int runStart = low == 0 ? 0 : runEnds[low - 1];
        return runs.get(low).pieceAt(index - runStart);
    }

    public TrackPiece firstPiece() {
        return pieceAt(0);
    }

    public TrackPiece lastPiece() {
        return pieceAt(pieceCount - 1);
    }

    /**
     * Each call to iterator() starts a new cursor at zero, so the Iterable can be looped more than
     * once.
     */
    public Iterable<TrackPiece> iteratePieces() {
        return () -> new Iterator<>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < pieceCount;
            }

            @Override
            public TrackPiece next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return pieceAt(index++);
            }
        };
    }

    /**
     * A read-only List over the global index that copies nothing; AbstractList rejects add and
     * set.
     */
    public List<TrackPiece> pieceView() {
        return new AbstractList<>() {
            @Override
            public TrackPiece get(int index) {
                return pieceAt(index);
            }

            @Override
            public int size() {
                return pieceCount;
            }
        };
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag runTags = new ListTag();
        runs.forEach(run -> runTags.add(run.save()));
        tag.put("runs", runTags);
        ListTag curveTags = new ListTag();
        curves.forEach(curve -> curveTags.add(curve.save()));
        tag.put("curves", curveTags);
        tag.putUUID("routeId", routeId);
        if (fromStation != null) {
            tag.putUUID("fromStation", fromStation);
        }
        if (toStation != null) {
            tag.putUUID("toStation", toStation);
        }
        tag.putInt("minChunkX", minChunkX);
        tag.putInt("maxChunkX", maxChunkX);
        tag.putInt("minChunkZ", minChunkZ);
        tag.putInt("maxChunkZ", maxChunkZ);
        tag.putLong("validationHash", validationHash);
        return tag;
    }

    public record LineSegment(BlockPos first, BlockPos second) {
    }
}
