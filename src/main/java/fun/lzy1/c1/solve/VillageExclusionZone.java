/*
 * An axis-aligned XZ rectangle that routes should stay out of, built either from explicit bounds
 * plus a margin or from a centre and half-width. Segment tests widen the rectangle by a corridor
 * half-width, then clip the segment against each axis slab. stationOutside casts a ray from an
 * anchor to place a point past the rectangle's edge. bypassArc proposes grid-snapped detours along
 * the sides of a padded rectangle and keeps the shortest whose every leg clears the
 * corridor-widened zone. The configured grid size and corridor half-width are read on each call.
 */
package fun.lzy1.c1.solve;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.data.AnchorKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * XZ keep-out footprint around a village or pillager outpost.
 */
public record VillageExclusionZone(int minX, int maxX, int minZ, int maxZ, AnchorKind kind) {
    /** Village jigsaw radius used for the fallback keep-out. */
    static final int VILLAGE_JIGSAW_RADIUS = 80;
    /**
     * Added to the jigsaw radius in fallbackRadius, giving villages a fallback half-width of 92.
     */
    static final int BEARD_PADDING = 12;

    /**
     * Bounds are inclusive; for example, x bounds 0..10 with margin 5 become -5..15.
     */
    static VillageExclusionZone fromBounds(int minX, int maxX, int minZ, int maxZ, int margin, AnchorKind kind) {
        return new VillageExclusionZone(
                minX - margin,
                maxX + margin,
                minZ - margin,
                maxZ + margin,
                kind);
    }

    static VillageExclusionZone fromCenter(int centerX, int centerZ, int radius, AnchorKind kind) {
        return new VillageExclusionZone(
                centerX - radius,
                centerX + radius,
                centerZ - radius,
                centerZ + radius,
                kind);
    }

    /**
     * Half-width of a fallback square: 92 for villages, 56 for outposts, 48 for any other kind.
     */
    static int fallbackRadius(AnchorKind kind) {
        return switch (kind) {
            case VILLAGE -> VILLAGE_JIGSAW_RADIUS + BEARD_PADDING;
            case PILLAGER_OUTPOST -> 56;
            default -> 48;
        };
    }

    private static boolean segmentIntersectsAabb(
            int x1,
            int z1,
            int x2,
            int z2,
            int boxMinX,
            int boxMaxX,
            int boxMinZ,
            int boxMaxZ) {
        // An endpoint inside the box is a hit at once, which also covers a zero-length segment.
        if (contains(x1, z1, boxMinX, boxMaxX, boxMinZ, boxMaxZ)
                || contains(x2, z2, boxMinX, boxMaxX, boxMinZ, boxMaxZ)) {
            return true;
        }

        // range holds the part of the segment parameter, from 0 to 1, still inside every slab
        // tested; each axis narrows it, and a hit needs it non-empty after both.
        double[] range = {0.0, 1.0};
        double dx = (double) x2 - x1;
        double dz = (double) z2 - z1;
        return clipAxis(x1, dx, boxMinX, boxMaxX, range)
                && clipAxis(z1, dz, boxMinZ, boxMaxZ, range);
    }

    private static boolean clipAxis(double origin, double delta, double min, double max, double[] range) {
        // A near-zero delta means the segment runs parallel to this slab, so it hits only if its
        // origin already lies between min and max.
        if (Math.abs(delta) < 1.0E-9) {
            return origin >= min && origin <= max;
        }

        // Example: origin 0, delta 10 and slab 4..6 give entry 0.4 and exit 0.6; a negative delta
        // yields them in reverse order, hence the swap.
        double first = (min - origin) / delta;
        double second = (max - origin) / delta;
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
        }

        range[0] = Math.max(range[0], first);
        range[1] = Math.min(range[1], second);
        return range[0] <= range[1];
    }

    private static boolean contains(int x, int z, int boxMinX, int boxMaxX, int boxMinZ, int boxMaxZ) {
        return x >= boxMinX && x <= boxMaxX && z >= boxMinZ && z <= boxMaxZ;
    }

    boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Widening the box by the corridor half-width lets a track of that half-width be tested as a
     * thin line.
     */
    boolean intersectsSegment(int x1, int z1, int x2, int z2, int corridorHalfWidth) {
        return segmentIntersectsAabb(
                x1,
                z1,
                x2,
                z2,
                minX - corridorHalfWidth,
                maxX + corridorHalfWidth,
                minZ - corridorHalfWidth,
                maxZ + corridorHalfWidth);
    }

    /**
     * Point on the ray from {@code anchor} toward {@code partner}, placed
     * {@code outsideMargin} blocks beyond where the ray leaves the rectangle.
     */
    BlockPos stationOutside(BlockPos anchor, BlockPos partner, int outsideMargin) {
        // A partner less than half a block away gives no usable direction, so the ray points along
        // +X instead.
        double dx = partner.getX() - anchor.getX();
        double dz = partner.getZ() - anchor.getZ();
        double length = Math.hypot(dx, dz);
        if (length < 0.5) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= length;
            dz /= length;
        }

        // The direction has unit length, so adding the margin puts the point that many blocks past
        // the exit; the returned Y is always 0.
        double exit = rayExitDistance(anchor.getX(), anchor.getZ(), dx, dz) + outsideMargin;
        return new BlockPos(
                anchor.getX() + (int) Math.round(dx * exit),
                0,
                anchor.getZ() + (int) Math.round(dz * exit));
    }

    /**
     * Grid-snapped two- or three-node arc around the padded rectangle; picks the
     * cheapest (Manhattan length) candidate that stays clear of the zone, or an
     * empty list if none does.
     */
    List<BlockPos> bypassArc(BlockPos from, BlockPos to, int skirtPad) {
        // Each side is pushed out by skirtPad, and every node is snapped to the nearest multiple
        // of the configured grid size.
        int west = minX - skirtPad;
        int east = maxX + skirtPad;
        int north = minZ - skirtPad;
        int south = maxZ + skirtPad;
        int grid = Config.ROUTE_GRID_SIZE.get();

        // The first four candidates follow one side with two nodes; the other eight turn one
        // corner with three nodes, running along one side and then the adjacent side.
        List<List<BlockPos>> candidates = new ArrayList<>();
        candidates.add(List.of(grid(west, from.getZ(), grid), grid(west, to.getZ(), grid)));
        candidates.add(List.of(grid(east, from.getZ(), grid), grid(east, to.getZ(), grid)));
        candidates.add(List.of(grid(from.getX(), north, grid), grid(to.getX(), north, grid)));
        candidates.add(List.of(grid(from.getX(), south, grid), grid(to.getX(), south, grid)));
        candidates.add(List.of(
                grid(west, from.getZ(), grid),
                grid(west, south, grid),
                grid(to.getX(), south, grid)));
        candidates.add(List.of(
                grid(west, from.getZ(), grid),
                grid(west, north, grid),
                grid(to.getX(), north, grid)));
        candidates.add(List.of(
                grid(east, from.getZ(), grid),
                grid(east, south, grid),
                grid(to.getX(), south, grid)));
        candidates.add(List.of(
                grid(east, from.getZ(), grid),
                grid(east, north, grid),
                grid(to.getX(), north, grid)));
        candidates.add(List.of(
                grid(from.getX(), south, grid),
                grid(east, south, grid),
                grid(east, to.getZ(), grid)));
        candidates.add(List.of(
                grid(from.getX(), south, grid),
                grid(west, south, grid),
                grid(west, to.getZ(), grid)));
        candidates.add(List.of(
                grid(from.getX(), north, grid),
                grid(east, north, grid),
                grid(east, to.getZ(), grid)));
        candidates.add(List.of(
                grid(from.getX(), north, grid),
                grid(west, north, grid),
                grid(west, to.getZ(), grid)));

        // An empty list means no candidate stays clear, and the caller treats that as a failure.
        return candidates.stream()
                .filter(arc -> skirtsZone(from, arc, to))
                .min(Comparator.comparingDouble(arc -> bypassCost(from, arc, to)))
                .orElse(List.of());
    }

    /**
     * Walks from, each arc node, then to, and fails as soon as any leg touches the zone widened by
     * the configured corridor half-width.
     */
    private boolean skirtsZone(BlockPos from, List<BlockPos> arc, BlockPos to) {
        int corridor = Config.CORRIDOR_HALF_WIDTH.get();
        BlockPos previous = from;
        for (BlockPos point : arc) {
            if (intersectsSegment(previous.getX(), previous.getZ(), point.getX(), point.getZ(), corridor)) {
                return false;
            }
            previous = point;
        }
        return !intersectsSegment(previous.getX(), previous.getZ(), to.getX(), to.getZ(), corridor);
    }

    /**
     * Example: from (0,0) via node (0,10) to (20,10) costs 10 + 20 = 30.
     */
    private static double bypassCost(BlockPos from, List<BlockPos> arc, BlockPos to) {
        double cost = 0.0;
        BlockPos previous = from;
        for (BlockPos point : arc) {
            cost += manhattan(previous, point);
            previous = point;
        }
        return cost + manhattan(previous, to);
    }

    private static int manhattan(BlockPos first, BlockPos second) {
        return Math.abs(first.getX() - second.getX()) + Math.abs(first.getZ() - second.getZ());
    }

    private static BlockPos grid(int x, int z, int grid) {
        return new BlockPos(snap(x, grid), 0, snap(z, grid));
    }

    /**
     * Rounds to the nearest multiple, with halves going up: for grid 16, 7 becomes 0, 8 becomes 16
     * and -9 becomes -16.
     */
    private static int snap(int value, int grid) {
        return Math.floorDiv(value + grid / 2, grid) * grid;
    }

    /**
     * On each axis, the larger of the two slab-crossing distances is where the ray leaves that
     * slab, and the smaller of those is where it leaves the rectangle. Example: origin x 0, box
     * -10..20, direction +X gives 20. A non-finite result becomes 0, and a negative one is clamped
     * to 0.
     */
    private double rayExitDistance(double originX, double originZ, double dirX, double dirZ) {
        double exit = Double.POSITIVE_INFINITY;
        if (Math.abs(dirX) > 1.0E-6) {
            double t1 = (minX - originX) / dirX;
            double t2 = (maxX - originX) / dirX;
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (Math.abs(dirZ) > 1.0E-6) {
            double t1 = (minZ - originZ) / dirZ;
            double t2 = (maxZ - originZ) / dirZ;
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return Double.isFinite(exit) ? Math.max(0.0, exit) : 0.0;
    }
}
