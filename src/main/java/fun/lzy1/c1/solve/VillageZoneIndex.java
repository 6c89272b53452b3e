/*
 * Builds, per server level, a list of rectangular keep-out zones around village and pillager
 * outpost anchors, and answers point, segment and grid questions against them for route planning.
 * build first mixes the margin and every structure anchor into a signature; on a cache hit it
 * returns the stored index. Otherwise it resolves one zone per anchor, merges overlapping
 * rectangles and caches the result under the level. Query methods have variants that exempt any
 * zone containing the route's start or goal. Config values are read again on each query call.
 */
package fun.lzy1.c1.solve;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Indexes keep-out zones around village and pillager outpost anchors, cached per level.
 *
 * <p>Zone bounds come from structure starts ({@link StructureManager}) when available, otherwise
 * from a fallback radius around the anchor.
 */
public final class VillageZoneIndex {
    /**
     * Keys are weakly held, so an entry can go away once its level is no longer reachable. The
     * synchronized wrapper guards each single get, put or clear.
     */
    private static final Map<ServerLevel, CachedIndex> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<VillageExclusionZone> zones;

    private VillageZoneIndex(List<VillageExclusionZone> zones) {
        // The list is copied into an unmodifiable list, so zones() can hand it out directly
        // without callers changing the index.
        this.zones = List.copyOf(zones);
    }

    /**
     * A cached index is reused only when the signature matches exactly. The signature covers just
     * the margin and the structure anchors, so other anchor kinds never cause a rebuild.
     */
    public static VillageZoneIndex build(ServerLevel level, Collection<RailAnchor> anchors) {
        int margin = exclusionMargin();
        long signature = signature(anchors, margin);
        CachedIndex cached = CACHE.get(level);
        if (cached != null && cached.signature() == signature) {
            return cached.index();
        }

        long started = System.nanoTime();
        StructureManager manager = level.structureManager();
        List<VillageExclusionZone> discovered = new ArrayList<>();

        for (RailAnchor anchor : anchors) {
            if (!isStructureAnchor(anchor.kind())) {
                continue;
            }
            VillageExclusionZone zone = resolveZone(level, manager, anchor.pos(), anchor.kind(), margin);
            if (zone != null) {
                discovered.add(zone);
            }
        }

        List<VillageExclusionZone> merged = mergeOverlapping(discovered);
        Automaticrailwaygeneration.LOGGER.info("Indexed {} structure exclusion zone(s) from {} anchor(s) in {} ms (margin={} blocks)",
                merged.size(), discovered.size(), (System.nanoTime() - started) / 1_000_000L, margin);

        for (VillageExclusionZone zone : merged) {
            LogGate.devInfo("  {} keep-out X=[{}..{}] Z=[{}..{}]",
                    zone.kind(), zone.minX(), zone.maxX(), zone.minZ(), zone.maxZ());
        }

        VillageZoneIndex index = new VillageZoneIndex(merged);
        // Replaces any earlier entry for this level, so each level holds at most one cached index.
        CACHE.put(level, new CachedIndex(signature, index));
        return index;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Seeds with a constant XORed with the margin, so a config change alters the result. Each
     * village or outpost anchor is folded in from both UUID halves, its packed position and its
     * kind ordinal shifted into the top byte. Other anchors are skipped, exactly as build skips
     * them.
     */
    private static long signature(Collection<RailAnchor> anchors, int margin) {
        long signature = 0x9E3779B97F4A7C15L ^ margin;
        int count = 0;
        for (RailAnchor anchor : anchors) {
            if (!isStructureAnchor(anchor.kind())) {
                continue;
            }
            long value = anchor.id().getMostSignificantBits()
                    ^ Long.rotateLeft(anchor.id().getLeastSignificantBits(), 17)
                    ^ anchor.pos().asLong()
                    ^ ((long) anchor.kind().ordinal() << 56);
            // The rotation amount is the anchor's place in iteration order (mod 64). The same
            // anchors visited in a different order generally give a different signature.
            signature += Long.rotateLeft(value * 0xC2B2AE3D27D4EB4FL, count++ & 63);
        }
        // Mixing in the count separates anchor sets whose per-anchor terms happen to add up to the
        // same sum.
        return signature ^ (count * 1609587929392839161L);
    }

    /**
     * An index with no zones: every blocks query returns false, the find methods return null and
     * zonesContaining returns an empty list.
     */
    public static VillageZoneIndex empty() {
        return new VillageZoneIndex(List.of());
    }

    /**
     * Only VILLAGE has a structure tag, so outposts always take the fallback radius. For villages,
     * the lookup first asks for a structure piece at the anchor and then for any tagged structure
     * whose start covers it. The radius is used only when both lookups fail. The shown paths never
     * return null.
     */
    private static VillageExclusionZone resolveZone(
            ServerLevel level,
            StructureManager manager,
            BlockPos pos,
            AnchorKind kind,
            int margin) {
        TagKey<Structure> tag = tagFor(kind);
        if (tag != null) {
            StructureStart start = manager.getStructureWithPieceAt(pos, tag);
            if (!start.isValid()) {
                start = resolveStartByBoundingBox(level, manager, pos, tag);
            }
            if (start.isValid()) {
                BoundingBox box = start.getBoundingBox();
                return VillageExclusionZone.fromBounds(
                        box.minX(), box.maxX(), box.minZ(), box.maxZ(), margin, kind);
            }
        }

        // The margin is added on top of the kind's fallback radius. With a margin of 17, the zone
        // extends the fallback radius plus 17 blocks from the anchor.
        int radius = VillageExclusionZone.fallbackRadius(kind) + margin;
        LogGate.devDebug("Structure bounds unavailable at {}; using {} block fallback for {}",
                pos.toShortString(), radius, kind);
        return VillageExclusionZone.fromCenter(pos.getX(), pos.getZ(), radius, kind);
    }

    private static StructureStart resolveStartByBoundingBox(
            ServerLevel level,
            StructureManager manager,
            BlockPos pos,
            TagKey<Structure> tag) {
        // Throws if the level has no structure registry. Holders are scanned in registry order,
        // and the first tagged structure with a valid start at the position wins.
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Holder<Structure> holder : registry.holders().toList()) {
            if (!holder.is(tag)) {
                continue;
            }
            StructureStart start = manager.getStructureAt(pos, holder.value());
            if (start.isValid()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /**
     * Greedy transitive merge. Every index below i is already consumed, so only later zones are
     * checked. Sweeps repeat until one absorbs nothing, because a grown rectangle can reach a zone
     * an earlier sweep passed over. Example in X: A [0..10], B [30..40], C [8..32]. The first
     * sweep skips B, then absorbs C to give [0..32]. The next sweep absorbs B, giving [0..40].
     * Lists of size 0 or 1 are returned as the same object.
     */
    private static List<VillageExclusionZone> mergeOverlapping(List<VillageExclusionZone> zones) {
        if (zones.size() <= 1) {
            return zones;
        }
        List<VillageExclusionZone> merged = new ArrayList<>();
        boolean[] consumed = new boolean[zones.size()];

        for (int i = 0; i < zones.size(); i++) {
            if (consumed[i]) {
                continue;
            }
            VillageExclusionZone current = zones.get(i);
            boolean expanded;
            do {
                expanded = false;
                for (int j = i + 1; j < zones.size(); j++) {
                    if (consumed[j]) {
                        continue;
                    }
                    VillageExclusionZone other = zones.get(j);
                    if (overlaps(current, other)) {
                        current = union(current, other);
                        consumed[j] = true;
                        expanded = true;
                    }
                }
            } while (expanded);
            merged.add(current);
            consumed[i] = true;
        }
        return merged;
    }

    /**
     * Bounds are inclusive, so rectangles that only share an edge (a.maxX == b.minX) still count
     * as overlapping and are merged.
     */
    private static boolean overlaps(VillageExclusionZone a, VillageExclusionZone b) {
        return a.minX() <= b.maxX()
                && a.maxX() >= b.minX()
                && a.minZ() <= b.maxZ()
                && a.maxZ() >= b.minZ();
    }

    private static VillageExclusionZone union(VillageExclusionZone a, VillageExclusionZone b) {
        // A union of different kinds is labelled VILLAGE.
        AnchorKind kind = a.kind() == b.kind() ? a.kind() : AnchorKind.VILLAGE;
        return new VillageExclusionZone(
                Math.min(a.minX(), b.minX()),
                Math.max(a.maxX(), b.maxX()),
                Math.min(a.minZ(), b.minZ()),
                Math.max(a.maxZ(), b.maxZ()),
                kind);
    }

    /**
     * Example: a clearance of 6 and a corridor half-width of 3 give 6 + 3 + 8 = 17 blocks.
     */
    private static int exclusionMargin() {
        return Config.STRUCTURE_CLEARANCE.get()
                + Config.CORRIDOR_HALF_WIDTH.get()
                + 8;
    }

    private static boolean isStructureAnchor(AnchorKind kind) {
        return kind == AnchorKind.VILLAGE || kind == AnchorKind.PILLAGER_OUTPOST;
    }

    /**
     * Every kind other than VILLAGE maps to null, which sends resolveZone straight to its fallback
     * radius.
     */
    private static TagKey<Structure> tagFor(AnchorKind kind) {
        return switch (kind) {
            case VILLAGE -> StructureTags.VILLAGE;
            default -> null;
        };
    }

    /**
     * Example: a turn radius of 16 and a route grid of 8 give 16 * 2 + 8 = 40 blocks.
     */
    public static int terminalApproachRadius() {
        return ConservativeTrackSolver.turnRadius() * 2 + Config.ROUTE_GRID_SIZE.get();
    }

    private static boolean inTerminalZone(int x, int z, BlockPos start, BlockPos goal) {
        int radius = terminalApproachRadius();
        // Squares are computed in long to avoid int overflow. The test is an inclusive Euclidean
        // circle around start and around goal.
        long radiusSquared = (long) radius * radius;
        long startDx = x - start.getX();
        long startDz = z - start.getZ();
        long goalDx = x - goal.getX();
        long goalDz = z - goal.getZ();
        return startDx * startDx + startDz * startDz <= radiusSquared
                || goalDx * goalDx + goalDz * goalDz <= radiusSquared;
    }

    private static long pack(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending into x's bits: x=1, z=-1 packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Returns true at the first zone whose segment test, widened by the corridor half-width,
     * reports a hit. With no zones it returns false.
     */
    public boolean blocksTransit(int x1, int z1, int x2, int z2) {
        int corridor = Config.CORRIDOR_HALF_WIDTH.get();
        for (VillageExclusionZone zone : zones) {
            if (zone.intersectsSegment(x1, z1, x2, z2, corridor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like {@link #blocksTransit} but skips zones that contain an endpoint. All other zones still
     * block the segment.
     */
    public boolean blocksTransitExceptTerminalZones(int x1, int z1, int x2, int z2, BlockPos start, BlockPos goal) {
        int corridor = Config.CORRIDOR_HALF_WIDTH.get();
        for (VillageExclusionZone zone : zones) {
            // The endpoint check comes first, so a zone holding start or goal is ignored even
            // where the segment crosses it far from that endpoint.
            if (isEndpointZone(zone, start, goal)) {
                continue;
            }
            if (zone.intersectsSegment(x1, z1, x2, z2, corridor)) {
                return true;
            }
        }
        return false;
    }

    /** True if {@code (x, z)} sits within any indexed zone. */
    public boolean blocksPoint(int x, int z) {
        for (VillageExclusionZone zone : zones) {
            if (zone.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** Like {@link #blocksPoint} but exempts zones that contain start or goal. */
    public boolean blocksPointExceptTerminalZones(int x, int z, BlockPos start, BlockPos goal) {
        for (VillageExclusionZone zone : zones) {
            if (isEndpointZone(zone, start, goal)) {
                continue;
            }
            if (zone.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new mutable list in index order, empty when nothing matches.
     */
    public List<VillageExclusionZone> zonesContaining(int x, int z) {
        List<VillageExclusionZone> matches = new ArrayList<>();
        for (VillageExclusionZone zone : zones) {
            if (zone.contains(x, z)) {
                matches.add(zone);
            }
        }
        return matches;
    }

    public int skirtPadding() {
        return Config.CORRIDOR_HALF_WIDTH.get() + Config.ROUTE_GRID_SIZE.get();
    }

    /**
     * Returns the first matching zone in index order, or null when none contains the position.
     */
    public VillageExclusionZone zoneContaining(BlockPos pos) {
        for (VillageExclusionZone zone : zones) {
            if (zone.contains(pos.getX(), pos.getZ())) {
                return zone;
            }
        }
        return null;
    }

    public boolean inTerminalApproach(BlockPos point, BlockPos start, BlockPos goal) {
        return inTerminalZone(point.getX(), point.getZ(), start, goal);
    }

    /**
     * Return the zone crossed by the straight segment from {@code from} to {@code to} whose center
     * is closest to both endpoints combined, or {@code null} if no zone blocks it.
     */
    public VillageExclusionZone firstBlocking(BlockPos from, BlockPos to) {
        // Zones are ranked by the summed distance from their center to both endpoints, not by
        // where the segment enters them. The strict comparison keeps the earlier zone on a tie.
        int corridor = Config.CORRIDOR_HALF_WIDTH.get();
        VillageExclusionZone best = null;
        double bestCrossing = Double.MAX_VALUE;
        for (VillageExclusionZone zone : zones) {
            if (!zone.intersectsSegment(from.getX(), from.getZ(), to.getX(), to.getZ(), corridor)) {
                continue;
            }
            double crossing = zoneCrossingDistance(from, to, zone);
            if (crossing < bestCrossing) {
                bestCrossing = crossing;
                best = zone;
            }
        }
        return best;
    }

    /** Like {@link #firstBlocking} but exempts zones that contain start or goal. */
    public VillageExclusionZone firstBlockingExceptTerminalZones(BlockPos from, BlockPos to, BlockPos start, BlockPos goal) {
        // Same ranking as firstBlocking, applied only to zones that contain neither start nor
        // goal.
        int corridor = Config.CORRIDOR_HALF_WIDTH.get();
        VillageExclusionZone best = null;
        double bestCrossing = Double.MAX_VALUE;
        for (VillageExclusionZone zone : zones) {
            if (isEndpointZone(zone, start, goal)) {
                continue;
            }
            if (!zone.intersectsSegment(from.getX(), from.getZ(), to.getX(), to.getZ(), corridor)) {
                continue;
            }
            double crossing = zoneCrossingDistance(from, to, zone);
            if (crossing < bestCrossing) {
                bestCrossing = crossing;
                best = zone;
            }
        }
        return best;
    }

    /**
     * Example: a zone X [0..10], Z [0..10] has center (5,5). From (5,-7) to (5,17) this gives 12 +
     * 12 = 24.
     */
    private static double zoneCrossingDistance(BlockPos from, BlockPos to, VillageExclusionZone zone) {
        double cx = (zone.minX() + zone.maxX()) * 0.5;
        double cz = (zone.minZ() + zone.maxZ()) * 0.5;
        double fx = from.getX() - cx;
        double fz = from.getZ() - cz;
        double tx = to.getX() - cx;
        double tz = to.getZ() - cz;
        return Math.hypot(fx, fz) + Math.hypot(tx, tz);
    }

    /**
     * Package-private view of the unmodifiable merged zone list.
     */
    List<VillageExclusionZone> zones() {
        return zones;
    }

    /**
     * Pairs the anchor signature with the index built from it, so build can detect a stale cache
     * entry.
     */
    private record CachedIndex(long signature, VillageZoneIndex index) {}

    /**
     * Mark grid cells whose sample point lies inside a zone. Zones containing start or goal are
     * skipped, as are sample points within the terminal approach radius of either endpoint.
     */
    public void seedBlockedGrid(LongSet blockedCells, int grid, BlockPos start, BlockPos goal) {
        for (VillageExclusionZone zone : zones) {
            if (isEndpointZone(zone, start, goal)) {
                continue;
            }
            int corridor = Config.CORRIDOR_HALF_WIDTH.get();
            // floorDiv rounds toward negative infinity, so negative coordinates land in the
            // correct cell. Example: minX -5 with a corridor of 3 and a grid of 8 gives
            // floorDiv(-8, 8) = -1. The corridor only widens the range of cells scanned.
            int minCellX = Math.floorDiv(zone.minX() - corridor, grid);
            int maxCellX = Math.floorDiv(zone.maxX() + corridor, grid);
            int minCellZ = Math.floorDiv(zone.minZ() - corridor, grid);
            int maxCellZ = Math.floorDiv(zone.maxZ() + corridor, grid);
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                    // Each cell is sampled at its minimum corner (cell * grid). The cell is marked
                    // only if that corner passes zone.contains, which does not include the
                    // corridor.
                    int sampleX = cellX * grid;
                    int sampleZ = cellZ * grid;
                    // Samples inside the terminal approach circle of start or goal are never
                    // marked, so the route can reach its endpoints.
                    if (inTerminalZone(sampleX, sampleZ, start, goal)) {
                        continue;
                    }
                    if (zone.contains(sampleX, sampleZ)) {
                        blockedCells.add(pack(cellX, cellZ));
                    }
                }
            }
        }
    }

    /** True if the zone contains start or goal. */
    private static boolean isEndpointZone(VillageExclusionZone zone, BlockPos start, BlockPos goal) {
        // Uses only the X and Z of start and goal, so height plays no part in the exemption.
        return zone.contains(start.getX(), start.getZ()) || zone.contains(goal.getX(), goal.getZ());
    }
}
