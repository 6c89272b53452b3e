/*
 * Plans a coarse, axis-aligned rail route through a chain of waypoints, one segment at a time, and
 * returns only its corner points. Each segment runs an A* search over a lattice of x and z
 * coordinates anchored at the segment start. Search states carry a heading and a capped
 * straight-run length, so turns need enough straight track before them, and edge costs grow with
 * height change. Grid cells around collisions with structures, villages or existing rails are
 * blocked and the search is repeated. Failures widen the search margin, then retry through village
 * bypass waypoints, then fall back to a scored set of fixed dogleg routes.
 */
package fun.lzy1.c1.solve;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.ITrackBlock;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One instance serves a single public find call, so its height cache, blocked cells and counters
 * build up across every segment of that route.
 */
final class TerrainRoutePlanner {
    /**
     * Direction index meaning "no heading yet"; it still fits in the 3-bit direction field of a
     * packed node.
     */
    private static final int NONE = 4;
    /**
     * Smallest corner radius turnsLegal accepts for a dogleg corner after shortening the
     * configured radius to fit the adjoining legs.
     */
    private static final int MIN_CREATE_TURN = 7;
    /**
     * Direction indexes 0..3 are +x, -x, +z, -z; isOpposite pairs 0 with 1 and 2 with 3 to match
     * this order.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};
    /**
     * Upper bound on the block-and-retry loop in searchWithMargin.
     */
    private static final int MAX_STRUCTURE_PASSES = 24;
    /**
     * Per-thread counters from the most recent find call, read and cleared by consumeLastMetrics.
     */
    private static final ThreadLocal<SearchMetrics> LAST_METRICS = ThreadLocal.withInitial(SearchMetrics::empty);

    private final ServerLevel level;
    private final StructureAvoidance structures;
    private final VillageZoneIndex villageZones;
    /**
     * Keyed by pack() of a coarse height cell; the default of Integer.MIN_VALUE marks a cell that
     * has not been sampled yet.
     */
    private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
    /**
     * Cells blocked by blockAround; kept for the whole planner, so later segments also avoid them.
     */
    private final LongSet blockedCells = new LongOpenHashSet();
    /**
     * Replaced per margin attempt by a copy of blockedCells plus village-seeded cells; blockAround
     * writes to both sets.
     */
    private LongSet activeBlockedCells = blockedCells;
    private int totalVisited;
    private int structurePasses;
    private int maxActiveBlockedCells;
    /**
     * Grid spacing in blocks, reloaded from config at the start of each search and used by snap,
     * blockAround, crossesBlockedCell and height.
     */
    private int grid;

    private TerrainRoutePlanner(ServerLevel level, VillageZoneIndex villageZones) {
        this.level = level;
        this.villageZones = villageZones;
        this.structures = new StructureAvoidance(level);
        heights.defaultReturnValue(Integer.MIN_VALUE);
    }

    static List<BlockPos> find(ServerLevel level, BlockPos start, BlockPos goal, VillageZoneIndex villageZones) {
        return find(level, start, goal, villageZones, null, null);
    }

    /**
     * Expands start and goal into village bypass waypoints and plans through them, keeping the
     * optional start heading and goal exit heading.
     */
    static List<BlockPos> find(
            ServerLevel level,
            BlockPos start,
            BlockPos goal,
            VillageZoneIndex villageZones,
            Heading startHeading,
            Heading goalExitHeading) {
        List<BlockPos> via = VillageBypassPlanner.waypoints(start, goal, villageZones);
        return find(level, via, villageZones, startHeading, goalExitHeading);
    }

    static List<BlockPos> find(ServerLevel level, List<BlockPos> waypoints, VillageZoneIndex villageZones) {
        return find(level, waypoints, villageZones, null, null);
    }

    private static List<BlockPos> find(
            ServerLevel level,
            List<BlockPos> waypoints,
            VillageZoneIndex villageZones,
            Heading startHeading,
            Heading goalExitHeading) {
        if (waypoints.size() < 2) {
            throw new IllegalArgumentException("route needs at least two waypoints");
        }
        // A single planner is shared by all segments so height samples and blocked cells are
        // reused between them.
        TerrainRoutePlanner planner = new TerrainRoutePlanner(level, villageZones);
        LAST_METRICS.set(SearchMetrics.empty());
        long started = System.nanoTime();
        try {
            List<BlockPos> merged = new ArrayList<>();
            for (int i = 0; i < waypoints.size() - 1; i++) {
                // The start heading limits only the first segment and the exit heading only the
                // last; inner joints are left free.
                int initialDirection = i == 0 ? direction(startHeading) : NONE;
                int exitDirection = i == waypoints.size() - 2 ? direction(goalExitHeading) : NONE;
                List<BlockPos> segment = planner.search(
                        waypoints.get(i),
                        waypoints.get(i + 1),
                        initialDirection,
                        exitDirection);
                // Each later segment starts at the previous segment's end point, so that shared
                // point is dropped to avoid a duplicate vertex.
                if (!merged.isEmpty() && !segment.isEmpty()) {
                    segment.removeFirst();
                }
                merged.addAll(segment);
            }
            // Joins segments that continue straight through a waypoint into one leg.
            return simplify(merged);
        } finally {
            // Runs even when a search throws, so metrics and the log line also describe failed
            // attempts.
            LAST_METRICS.set(new SearchMetrics(
                    planner.totalVisited,
                    planner.heights.size(),
                    planner.structures.probeCount()));
            LogGate.devInfo(
                    "Railway A*: visited={}, heightSamples={}, structureProbes={}, passes={}, blockedCells={}, elapsedMs={}",
                    planner.totalVisited,
                    planner.heights.size(),
                    planner.structures.probeCount(),
                    planner.structurePasses,
                    planner.maxActiveBlockedCells,
                    (System.nanoTime() - started) / 1_000_000L);
        }
    }

    static void resetLastMetrics() {
        LAST_METRICS.set(SearchMetrics.empty());
    }

    /**
     * Returns the last recorded metrics once; a second call before another find sees zeros.
     */
    static SearchMetrics consumeLastMetrics() {
        SearchMetrics metrics = LAST_METRICS.get();
        LAST_METRICS.set(SearchMetrics.empty());
        return metrics;
    }

    /**
     * Builds the sorted, distinct lattice for one axis: steps of grid from start down to min and
     * up to max, plus goal, so binarySearch always finds both endpoints. Example: min 0, max 100,
     * start 40, goal 75, grid 32 gives 40, 8, 72 and then 75, so the axis is [8, 40, 72, 75] with
     * a short final 3-block step.
     */
    private static int[] coordinates(int min, int max, int start, int goal, int grid) {
        Set<Integer> values = new TreeSet<>();
        values.add(start);
        values.add(goal);
        for (int value = start; value >= min; value -= grid) {
            values.add(value);
        }
        for (int value = start; value <= max; value += grid) {
            values.add(value);
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Keeps the first point, the last point, and each point where the step direction (sign of dx,
     * dz) changes. Example: (0,0),(32,0),(64,0),(64,32) has steps +x,+x,+z, so the third step adds
     * (64,0) and the result is (0,0),(64,0),(64,32). Y is ignored, and lists of two or fewer
     * points are returned as the same list.
     */
    private static List<BlockPos> simplify(List<BlockPos> points) {
        if (points.size() <= 2) {
            return points;
        }
        List<BlockPos> result = new ArrayList<>();
        result.add(points.getFirst());
        int previousDx = 0;
        int previousDz = 0;
        for (int i = 1; i < points.size(); i++) {
            BlockPos before = points.get(i - 1);
            BlockPos current = points.get(i);
            int dx = Integer.signum(current.getX() - before.getX());
            int dz = Integer.signum(current.getZ() - before.getZ());
            if (i > 1 && (dx != previousDx || dz != previousDz)) {
                result.add(before);
            }
            previousDx = dx;
            previousDz = dz;
        }
        result.add(points.getLast());
        return result;
    }

    /**
     * Manhattan distance; every edge costs at least its length, so this never overestimates the
     * remaining cost.
     */
    private static double heuristic(int x, int z, BlockPos goal) {
        return Math.abs(goal.getX() - x) + Math.abs(goal.getZ() - z);
    }

    private static boolean isOpposite(int first, int second) {
        return (first == 0 && second == 1) || (first == 1 && second == 0)
                || (first == 2 && second == 3) || (first == 3 && second == 2);
    }

    /**
     * True within terminalApproachRadius of either endpoint; squared distances use long so large
     * coordinates cannot overflow.
     */
    private static boolean inTerminalZone(int x, int z, BlockPos start, BlockPos goal) {
        int radius = VillageZoneIndex.terminalApproachRadius();
        long radiusSquared = (long) radius * radius;
        long startDx = x - start.getX();
        long startDz = z - start.getZ();
        long goalDx = x - goal.getX();
        long goalDz = z - goal.getZ();
        return startDx * startDx + startDz * startDz <= radiusSquared
                || goalDx * goalDx + goalDz * goalDz <= radiusSquared;
    }

    record Heading(int dx, int dz) {
        /**
         * Accepts only unit cardinal steps: exactly one of dx and dz is non-zero, and it is ±1.
         */
        Heading {
            boolean cardinal = (dx == 0) != (dz == 0);
            if (!cardinal || Math.abs(dx) > 1 || Math.abs(dz) > 1) {
                throw new IllegalArgumentException("heading must be one cardinal step");
            }
        }
    }

    /**
     * Maps a heading to its DX/DZ index, or NONE for null.
     */
    private static int direction(Heading heading) {
        if (heading == null) {
            return NONE;
        }
        for (int direction = 0; direction < 4; direction++) {
            if (DX[direction] == heading.dx() && DZ[direction] == heading.dz()) {
                return direction;
            }
        }
        throw new IllegalArgumentException("heading must be one cardinal step: " + heading);
    }

    /**
     * Inner radius around each endpoint, at least 8 blocks or corridor half-width plus 2
     * (half-width 10 gives 12); existing rails here are tolerated, but rails in the outer terminal
     * ring are not.
     */
    private static boolean inRailTerminalZone(int x, int z, BlockPos start, BlockPos goal) {
        int radius = Math.max(8, Config.CORRIDOR_HALF_WIDTH.get() + 2);
        long radiusSquared = (long) radius * radius;
        long startDx = x - start.getX();
        long startDz = z - start.getZ();
        long goalDx = x - goal.getX();
        long goalDz = z - goal.getZ();
        return startDx * startDx + startDz * startDz <= radiusSquared
                || goalDx * goalDx + goalDz * goalDz <= radiusSquared;
    }

    /**
     * Combines two ints into one map key: x in the high 32 bits, z masked to the low 32 so a
     * negative z cannot sign-extend into x.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    // Node layout: 20 bits x index, 20 bits z index, 3 bits direction, 16 bits straight run.
    private static long packNode(int x, int z, int direction, int run) {
        // x and z here are lattice indexes into xs and zs, not block coordinates; the direction
        // takes 3 bits for 0..4 and the run 16 bits, so the top bit stays 0 and every valid node
        // is non-negative.
        if (x < 0 || x > 0xfffff || z < 0 || z > 0xfffff || run < 0 || run > 0xffff) {
            throw new IllegalArgumentException("railway A* state exceeds packed bounds");
        }
        return x | ((long) z << 20) | ((long) direction << 40) | ((long) run << 43);
    }
    private static int nodeX(long node) { return (int) (node & 0xfffffL); }
    private static int nodeZ(long node) { return (int) ((node >>> 20) & 0xfffffL); }
    private static int nodeDirection(long node) { return (int) ((node >>> 40) & 0x7L); }
    private static int nodeRun(long node) { return (int) ((node >>> 43) & 0xffffL); }

    private List<BlockPos> search(BlockPos start, BlockPos goal, int initialDirection, int goalExitDirection) {
        return search(start, goal, true, initialDirection, goalExitDirection);
    }

    private List<BlockPos> search(
            BlockPos start,
            BlockPos goal,
            boolean allowBypassRetry,
            int initialDirection,
            int goalExitDirection) {
        // Re-read per search so a change in configuration between segments takes effect.
        grid = Config.ROUTE_GRID_SIZE.get();
        // Margin starts at 128 blocks or four curve radii, whichever is larger, and doubles on
        // each retry: 128, 256, 512, 1024, 2048.
        int baseMargin = Math.max(128, Config.CURVE_RADIUS.get() * 4);
        IllegalArgumentException lastFailure = null;
        for (int marginAttempt = 0; marginAttempt < 5; marginAttempt++) {
            int margin = baseMargin << marginAttempt;
            try {
                // Any IllegalArgumentException, including one thrown by nested bypass searches,
                // moves on to the next larger margin.
                return searchWithMargin(start, goal, allowBypassRetry, margin, initialDirection, goalExitDirection);
            } catch (IllegalArgumentException failure) {
                lastFailure = failure;
                LogGate.devWarn(
                        "Railway A* could not solve {} -> {} with {} block margin; expanding search ({})",
                        start.toShortString(), goal.toShortString(), margin, failure.getMessage());
            }
        }
        // lastFailure is always set here, because the loop only ends after five caught failures.
        return emergencyDogleg(
                start, goal, Objects.requireNonNull(lastFailure), initialDirection, goalExitDirection);
    }

    private List<BlockPos> searchWithMargin(
            BlockPos start,
            BlockPos goal,
            boolean allowBypassRetry,
            int margin,
            int initialDirection,
            int goalExitDirection) {
        // Fresh copy per attempt: village seeds stay local to this start/goal pair, while cells
        // added by blockAround also reach the persistent blockedCells.
        LongOpenHashSet routeBlockedCells = new LongOpenHashSet(blockedCells);
        villageZones.seedBlockedGrid(routeBlockedCells, grid, start, goal);
        activeBlockedCells = routeBlockedCells;
        maxActiveBlockedCells = Math.max(maxActiveBlockedCells, routeBlockedCells.size());
        // The lattice covers the endpoint bounding box grown by margin on every side.
        int[] xs = coordinates(
                Math.min(start.getX(), goal.getX()) - margin,
                Math.max(start.getX(), goal.getX()) + margin,
                start.getX(),
                goal.getX(),
                grid);
        int[] zs = coordinates(
                Math.min(start.getZ(), goal.getZ()) - margin,
                Math.max(start.getZ(), goal.getZ()) + margin,
                start.getZ(),
                goal.getZ(),
                grid);
        // Holds the simplified first route found in this margin, before any structure-based
        // blocking changed the search.
        List<BlockPos> terrainFallback = null;
        for (int pass = 0; pass < MAX_STRUCTURE_PASSES; pass++) {
            structurePasses = pass + 1;
            List<BlockPos> route;
            // Each pass searches with the current blocked cells, checks the result for collisions,
            // blocks cells around them, and repeats.
            try {
                route = findTerrainRoute(start, goal, xs, zs, initialDirection, goalExitDirection);
            } catch (IllegalArgumentException blocked) {
                // The bypass retry only happens if the very first pass found no route and the
                // message marks a route-not-found failure; other failures, such as the
                // packed-bounds error, are rethrown.
                if (terrainFallback == null && allowBypassRetry && isRouteNotFound(blocked)) {
                    return searchViaBypass(start, goal, initialDirection, goalExitDirection);
                }
                // With no route ever found in this margin, the failure goes back to search so it
                // can widen the margin.
                if (terrainFallback == null) {
                    throw blocked;
                }
                // Structure detours can enclose the A* search entirely. Keep the already-computed
                // terrain route instead of losing the whole segment; corridor preflight still checks it.
                Automaticrailwaygeneration.LOGGER.warn(
                        "Structure detours enclosed the A* search after {} pass(es); " +
                                "using the original terrain route subject to corridor preflight", pass);
                return terrainFallback;
            }
            if (terrainFallback == null) {
                terrainFallback = simplify(route);
            }
            // Collisions are checked on the raw lattice route, whose legs are single lattice
            // steps.
            List<BlockPos> unsafe = findStructureCollisions(route, start, goal);
            if (unsafe.isEmpty()) return simplify(route);
            // Blocking cells around every flagged point makes the next pass avoid them.
            unsafe.forEach(this::blockAround);
        }
        Automaticrailwaygeneration.LOGGER.warn(
                "Could not find a fully structure-free detour after {} passes; " +
                        "using the terrain route subject to corridor preflight", MAX_STRUCTURE_PASSES);
        return terrainFallback;
    }

    /**
     * Splits a failed segment at village bypass waypoints and plans each piece with bypass retry
     * disabled, which stops the recursion after one level.
     */
    private List<BlockPos> searchViaBypass(
            BlockPos start,
            BlockPos goal,
            int initialDirection,
            int goalExitDirection) {
        List<BlockPos> detour = VillageBypassPlanner.waypoints(start, goal, villageZones);
        // Two or fewer waypoints means no detour is available; the message matches isRouteNotFound
        // and lets search move on to a larger margin.
        if (detour.size() <= 2) {
            throw new IllegalArgumentException("no railway route found after " + totalVisited + " A* nodes");
        }
        LogGate.devInfo(
                "Retrying blocked segment {} -> {} via {} skirt node(s)",
                start.toShortString(), goal.toShortString(), detour.size());
        List<BlockPos> merged = new ArrayList<>();
        for (int i = 0; i < detour.size() - 1; i++) {
            List<BlockPos> segment = search(
                    detour.get(i),
                    detour.get(i + 1),
                    false,
                    i == 0 ? initialDirection : NONE,
                    i == detour.size() - 2 ? goalExitDirection : NONE);
            if (!merged.isEmpty() && !segment.isEmpty()) {
                segment.removeFirst();
            }
            merged.addAll(segment);
        }
        return simplify(merged);
    }

    /**
     * Points are the full polyline; blockers is the weighted obstacle score and cost is the
     * ranking value computed by addCandidate.
     */
    private record RouteCandidate(List<BlockPos> points, int blockers, int length, double cost) {
    }

    /**
     * Last-resort planner that skips A* and scores fixed, axis-aligned shapes: the straight line,
     * two L-shapes, and, for seven growing offsets, lanes running outside the box that holds both
     * endpoints and every village zone. Candidates with illegal turns are dropped, and the one
     * with the fewest blockers and then the lowest cost wins.
     */
    private List<BlockPos> emergencyDogleg(
            BlockPos start,
            BlockPos goal,
            IllegalArgumentException failure,
            int initialDirection,
            int goalExitDirection) {
        List<RouteCandidate> candidates = new ArrayList<>();
        // The straight candidate only survives turnsLegal when start and goal share an x or z
        // coordinate.
        addCandidate(candidates, start, goal, List.of(), initialDirection, goalExitDirection);
        addCandidate(candidates, start, goal, List.of(routePoint(start.getX(), goal.getZ())),
                initialDirection, goalExitDirection);
        addCandidate(candidates, start, goal, List.of(routePoint(goal.getX(), start.getZ())),
                initialDirection, goalExitDirection);
        int minX = Math.min(start.getX(), goal.getX());
        int maxX = Math.max(start.getX(), goal.getX());
        int minZ = Math.min(start.getZ(), goal.getZ());
        int maxZ = Math.max(start.getZ(), goal.getZ());
        for (VillageExclusionZone zone : villageZones.zones()) {
            minX = Math.min(minX, zone.minX());
            maxX = Math.max(maxX, zone.maxX());
            minZ = Math.min(minZ, zone.minZ());
            maxZ = Math.max(maxZ, zone.maxZ());
        }
        // Pad example: curve radius 16, clearance 24, grid 32 gives max(96, 24 + 128) = 152; the
        // seven attempts use 152 shifted left by 0..6, up to 9728 blocks.
        int basePad = Math.max(Config.CURVE_RADIUS.get() * 6,
                Config.STRUCTURE_CLEARANCE.get() + Config.ROUTE_GRID_SIZE.get() * 4);
        for (int attempt = 0; attempt < 7; attempt++) {
            int offset = basePad << attempt;
            // Lane coordinates are snapped to the grid, while the start and goal stay unsnapped,
            // so a first or last leg may become diagonal and be rejected by turnsLegal.
            int west = snap(minX - offset);
            int east = snap(maxX + offset);
            int north = snap(minZ - offset);
            int south = snap(maxZ + offset);
            int[] laneXs = {west, east};
            int[] laneZs = {north, south};
            // U-shaped detours that leave each endpoint along one axis, follow a lane past the
            // obstacles, and return.
            addCandidate(candidates, start, goal,
                    List.of(routePoint(start.getX(), south), routePoint(goal.getX(), south)),
                    initialDirection, goalExitDirection);
            addCandidate(candidates, start, goal,
                    List.of(routePoint(start.getX(), north), routePoint(goal.getX(), north)),
                    initialDirection, goalExitDirection);
            addCandidate(candidates, start, goal,
                    List.of(routePoint(west, start.getZ()), routePoint(west, goal.getZ())),
                    initialDirection, goalExitDirection);
            addCandidate(candidates, start, goal,
                    List.of(routePoint(east, start.getZ()), routePoint(east, goal.getZ())),
                    initialDirection, goalExitDirection);
            // Three-corner routes through each corner of the expanded box, in both leg orders.
            for (int laneX : laneXs) {
                for (int laneZ : laneZs) {
                    addCandidate(candidates, start, goal,
                            List.of(
                                    routePoint(laneX, start.getZ()),
                                    routePoint(laneX, laneZ),
                                    routePoint(goal.getX(), laneZ)),
                            initialDirection, goalExitDirection);
                    addCandidate(candidates, start, goal,
                            List.of(
                                    routePoint(start.getX(), laneZ),
                                    routePoint(laneX, laneZ),
                                    routePoint(laneX, goal.getZ())),
                            initialDirection, goalExitDirection);
                }
            }
        }
        // Blockers are compared first, so a longer route with fewer obstacles always beats a
        // shorter, more obstructed one.
        RouteCandidate best = candidates.stream()
                .min(Comparator.comparingInt(RouteCandidate::blockers)
                        .thenComparingDouble(RouteCandidate::cost))
                .orElseThrow(() -> failure);
        if (best.blockers() == 0) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Railway A* exhausted for {} -> {}; using deterministic dogleg fallback with {} vertex/vertices and {} block length",
                    start.toShortString(), goal.toShortString(), best.points().size(), best.length());
        } else {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Railway A* exhausted for {} -> {}; fallback route still has {} coarse blocker(s), exact preflight may re-route later",
                    start.toShortString(), goal.toShortString(), best.blockers());
        }
        // Copied because candidate points are held in an immutable list.
        return simplify(new ArrayList<>(best.points()));
    }

    private void addCandidate(
            List<RouteCandidate> candidates,
            BlockPos start,
            BlockPos goal,
            List<BlockPos> middle,
            int initialDirection,
            int goalExitDirection) {
        List<BlockPos> points = new ArrayList<>();
        points.add(start);
        points.addAll(middle);
        points.add(goal);
        // Snapped middle points can land on an endpoint, and a zero-length leg would fail
        // turnsLegal, so consecutive duplicates are removed first.
        points = dedupe(points);
        if (!turnsLegal(points, initialDirection, goalExitDirection)) return;
        int blockers = routeBlockerCount(points, start, goal);
        int length = routeLength(points);
        // Example: a 1000-block route with 0 blockers and 2 middle points at curve radius 16 costs
        // 1000 + 2 × 16 × 64 = 3048; each blocker point adds 500000, so any obstacle outweighs
        // extra length.
        double cost = length + blockers * 500_000.0
                + Math.max(0, points.size() - 2) * Config.CURVE_RADIUS.get() * 64.0;
        candidates.add(new RouteCandidate(List.copyOf(points), blockers, length, cost));
    }

    /**
     * Removes only consecutive repeats; equal points that are not adjacent are kept.
     */
    private List<BlockPos> dedupe(List<BlockPos> points) {
        if (points.size() <= 1) return points;
        List<BlockPos> result = new ArrayList<>();
        BlockPos previous = null;
        for (BlockPos point : points) {
            if (previous != null && previous.equals(point)) continue;
            result.add(point);
            previous = point;
        }
        return result;
    }

    /**
     * Accepts only polylines with non-zero axis-aligned legs, no reversal against either heading,
     * no U-turn, and corners whose usable radius reaches MIN_CREATE_TURN.
     */
    private boolean turnsLegal(List<BlockPos> points, int initialDirection, int goalExitDirection) {
        if (points.size() < 2) return false;
        int previousDx = 0;
        int previousDz = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            BlockPos first = points.get(i);
            BlockPos second = points.get(i + 1);
            int dx = Integer.signum(second.getX() - first.getX());
            int dz = Integer.signum(second.getZ() - first.getZ());
            // Rejects diagonal legs (both deltas non-zero) and empty legs (both zero); after this
            // check the Heading constructor below cannot throw.
            if ((dx == 0) == (dz == 0)) return false;
            int direction = direction(new Heading(dx, dz));
            if (i == 0 && initialDirection != NONE
                    && isOpposite(initialDirection, direction)) return false;
            if (i == points.size() - 2 && goalExitDirection != NONE
                    && isOpposite(direction, goalExitDirection)) return false;
            if (i > 0) {
                if (dx == -previousDx && dz == -previousDz) return false;
                int before = Math.abs(first.getX() - points.get(i - 1).getX())
                        + Math.abs(first.getZ() - points.get(i - 1).getZ());
                int after = Math.abs(second.getX() - first.getX()) + Math.abs(second.getZ() - first.getZ());
                // The usable radius is limited by half of each adjoining leg minus 2. Example:
                // legs of 20 and 40 blocks with radius 16 give min(16, 9, 19) = 9, which passes; a
                // 14-block leg gives 6 and fails.
                int radius = Math.min(Config.CURVE_RADIUS.get(), Math.min(
                        Math.max(0, (before - 2) / 2),
                        Math.max(0, (after - 2) / 2)));
                if (radius < MIN_CREATE_TURN) return false;
            }
            previousDx = dx;
            previousDz = dz;
        }
        return true;
    }

    /**
     * Scores a polyline by sampling each leg every max(8, grid/2) blocks: 100 for a leg crossing a
     * village zone, 25 for a village point, 100 near a structure, 100 for existing rails. Inside a
     * terminal zone only rails outside the inner rail radius count.
     */
    private int routeBlockerCount(List<BlockPos> points, BlockPos start, BlockPos goal) {
        int blockers = 0;
        int step = Math.max(8, Config.ROUTE_GRID_SIZE.get() / 2);
        int clearance = Config.STRUCTURE_CLEARANCE.get();
        for (int i = 1; i < points.size(); i++) {
            BlockPos first = points.get(i - 1);
            BlockPos second = points.get(i);
            if (crossesVillageZone(start, goal, first.getX(), first.getZ(),
                    second.getX(), second.getZ())) blockers += 100;
            int length = Math.abs(second.getX() - first.getX()) + Math.abs(second.getZ() - first.getZ());
            int sx = Integer.signum(second.getX() - first.getX());
            int sz = Integer.signum(second.getZ() - first.getZ());
            // Samples start at each leg's first point; the far end is sampled only when the leg
            // length is a multiple of step.
            for (int distance = 0; distance <= length; distance += step) {
                int x = first.getX() + sx * distance;
                int z = first.getZ() + sz * distance;
                if (inTerminalZone(x, z, start, goal)) {
                    if (!inRailTerminalZone(x, z, start, goal) && hasExistingRailColumn(x, z)) {
                        blockers += 100;
                    }
                    continue;
                }
                if (villageZones.blocksPointExceptTerminalZones(x, z, start, goal)) blockers += 25;
                if (structures.isNearStructure(x, z, clearance)) blockers += 100;
                if (hasExistingRailColumn(x, z)) blockers += 100;
            }
        }
        return blockers;
    }

    private static int routeLength(List<BlockPos> points) {
        int length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += Math.abs(points.get(i).getX() - points.get(i - 1).getX())
                    + Math.abs(points.get(i).getZ() - points.get(i - 1).getZ());
        }
        return length;
    }

    /**
     * Snaps both coordinates to the grid and uses y 0, the same height used by A* route points.
     */
    private BlockPos routePoint(int x, int z) {
        return new BlockPos(snap(x), 0, snap(z));
    }

    /**
     * Rounds to the nearest multiple of grid, with halves going up; floorDiv keeps negative values
     * correct. With grid 32: 47 → 32, 48 → 64, -16 → 0, -17 → -32.
     */
    private int snap(int value) {
        return Math.floorDiv(value + grid / 2, grid) * grid;
    }

    private static boolean isRouteNotFound(IllegalArgumentException failure) {
        String message = failure.getMessage();
        // Matches the message text thrown by findTerrainRoute and searchViaBypass, so changing
        // that text turns off the bypass retry.
        return message != null && message.contains("no railway route");
    }

    private List<BlockPos> findTerrainRoute(
            BlockPos start,
            BlockPos goal,
            int[] xs,
            int[] zs,
            int initialDirection,
            int goalExitDirection) {
        // The indexes are always found, because coordinates() puts start and goal on their axes.
        int startX = Arrays.binarySearch(xs, start.getX());
        int startZ = Arrays.binarySearch(zs, start.getZ());
        int goalX = Arrays.binarySearch(xs, goal.getX());
        int goalZ = Arrays.binarySearch(zs, goal.getZ());
        // Run lengths are capped at this value, which keeps the state space finite and serves as
        // the straight run needed before a turn (turn radius 8 gives 20). A given start heading
        // starts at the cap, so turning right away is allowed.
        int minimumRun = ConservativeTrackSolver.turnRadius() * 2 + 4;
        long initial = packNode(startX, startZ, initialDirection,
                initialDirection == NONE ? 0 : minimumRun);
        Long2DoubleOpenHashMap cost = new Long2DoubleOpenHashMap();
        Long2LongOpenHashMap previous = new Long2LongOpenHashMap();
        cost.defaultReturnValue(Double.POSITIVE_INFINITY);
        previous.defaultReturnValue(Long.MIN_VALUE);
        // Ordered by f = known cost + heuristic; improved nodes are pushed again instead of being
        // updated in place.
        PriorityQueue<QueueEntry> open = new PriorityQueue<>(Comparator.comparingDouble(QueueEntry::score));
        cost.put(initial, 0.0);
        open.add(new QueueEntry(initial, heuristic(start.getX(), start.getZ(), goal)));
        // Safe as a "not reached" and "no predecessor" value, because packed nodes are never
        // negative.
        long reached = Long.MIN_VALUE;
        int visited = 0;
        int maxVisited = Config.MAX_ASTAR_NODES_PER_ROUTE.get();
        // visited is incremented even on the check that fails, ending at maxVisited + 1 when the
        // budget runs out, so the later uses take the minimum.
        while (!open.isEmpty() && visited++ < maxVisited) {
            QueueEntry entry = open.poll();
            long node = entry.node();
            int nodeX = nodeX(node);
            int nodeZ = nodeZ(node);
            int nodeDirection = nodeDirection(node);
            int nodeRun = nodeRun(node);
            double known = cost.get(node);
            double expected = known + heuristic(xs[nodeX], zs[nodeZ], goal);
            // Skips queue entries left over from before a cheaper path to the same node was found.
            if (entry.score() > expected + 0.001) continue;
            if (nodeX == goalX && nodeZ == goalZ) {
                // Reaching the goal cell counts only if the arrival direction does not oppose the
                // exit heading; otherwise other states of the same cell are still explored.
                if (goalExitDirection == NONE || nodeDirection == NONE
                        || !isOpposite(nodeDirection, goalExitDirection)) {
                    reached = node;
                    break;
                }
                continue;
            }
            for (int direction = 0; direction < 4; direction++) {
                // Track cannot reverse in place.
                if (nodeDirection != NONE && isOpposite(nodeDirection, direction)) continue;
                int nx = nodeX + DX[direction];
                int nz = nodeZ + DZ[direction];
                if (nx < 0 || nx >= xs.length || nz < 0 || nz >= zs.length) continue;
                int x1 = xs[nodeX];
                int z1 = zs[nodeZ];
                int x2 = xs[nx];
                int z2 = zs[nz];
                int length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
                // The first move from a node with no heading is never a turn.
                boolean turning = nodeDirection != NONE && nodeDirection != direction;
                if (turning && nodeRun < minimumRun) continue;
                if (crossesBlockedCell(start, goal, x1, z1, x2, z2)) continue;
                if (crossesVillageZone(start, goal, x1, z1, x2, z2)) continue;
                // Example with minimumRun 20: going straight from run 12 over an 8-block edge
                // gives 20; a turn resets to the new edge's length, capped at 20.
                int straightRun = nodeDirection == NONE || turning
                        ? Math.min(minimumRun, length)
                        : Math.min(minimumRun, nodeRun + length);
                boolean reachesGoal = nx == goalX && nz == goalZ;
                // The last edge into the goal needs a straight run of at least curve radius plus
                // 2, unless it is the very first move from a start without a heading.
                if (reachesGoal && nodeDirection != NONE
                        && straightRun < Config.CURVE_RADIUS.get() + 2) {
                    continue;
                }
                long next = packNode(nx, nz, direction, straightRun);
                // Edge cost plus a fixed turn penalty of 7.5 × turn radius; with radius 8, a
                // 32-block turning edge with a 3-block height change costs 32 + 15 + 60 = 107.
                double nextCost = known + edgeCost(x1, z1, x2, z2)
                        + (turning ? ConservativeTrackSolver.turnRadius() * 7.5 : 0.0);
                // The 0.001 tolerance ignores tiny floating-point improvements that would re-queue
                // nodes for nothing.
                if (nextCost + 0.001 >= cost.get(next)) continue;
                cost.put(next, nextCost);
                previous.put(next, node);
                open.add(new QueueEntry(next, nextCost + heuristic(x2, z2, goal)));
            }
        }
        totalVisited += Math.min(visited, maxVisited);
        if (reached == Long.MIN_VALUE) {
            throw new IllegalArgumentException("no railway route found after "
                    + Math.min(visited, maxVisited) + " A* nodes");
        }
        List<BlockPos> points = new ArrayList<>();
        // Walks predecessor links back to the initial node, whose missing entry returns the
        // sentinel; each node becomes a lattice point at y 0.
        for (long cursor = reached; cursor != Long.MIN_VALUE; cursor = previous.get(cursor)) {
            points.add(new BlockPos(xs[nodeX(cursor)], 0, zs[nodeZ(cursor)]));
        }
        Collections.reverse(points);
        return points;
    }

    /**
     * Returns points to block around: a leg that transits a village away from both terminals is
     * flagged once by its first point; otherwise samples every 8 blocks are flagged by the first
     * rule they break, checked in the order below.
     */
    private List<BlockPos> findStructureCollisions(List<BlockPos> route, BlockPos start, BlockPos goal) {
        List<BlockPos> unsafe = new ArrayList<>();
        int clearance = Config.STRUCTURE_CLEARANCE.get();
        for (int i = 1; i < route.size(); i++) {
            BlockPos first = route.get(i - 1);
            BlockPos second = route.get(i);
            int x1 = first.getX();
            int z1 = first.getZ();
            int x2 = second.getX();
            int z2 = second.getZ();
            if (inTerminalZone(x1, z1, start, goal) || inTerminalZone(x2, z2, start, goal)) {
                // Near either endpoint, crossing a village bounding box alone is allowed;
                // existing placed rails are still checked by the samples below.
            } else if (villageZones.blocksTransitExceptTerminalZones(x1, z1, x2, z2, start, goal)) {
                unsafe.add(first);
                continue;
            }
            int length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
            int sx = Integer.signum(x2 - x1);
            int sz = Integer.signum(z2 - z1);
            for (int distance = 0; distance <= length; distance += 8) {
                BlockPos sample = first.offset(sx * distance, 0, sz * distance);
                if (inTerminalZone(sample.getX(), sample.getZ(), start, goal)) {
                    if (!inRailTerminalZone(sample.getX(), sample.getZ(), start, goal)
                            && hasExistingRailColumn(sample.getX(), sample.getZ())) {
                        unsafe.add(sample);
                    }
                } else if (villageZones.blocksPointExceptTerminalZones(
                        sample.getX(), sample.getZ(), start, goal)) {
                    unsafe.add(sample);
                } else if (hasExistingRailColumn(sample.getX(), sample.getZ())) {
                    unsafe.add(sample);
                } else if (structures.isNearStructure(
                        sample.getX(), sample.getZ(), clearance)) {
                    unsafe.add(sample);
                }
            }
        }
        return unsafe;
    }

    private boolean hasExistingRailColumn(int x, int z) {
        // Chunks that are not loaded report no rail, so this check never loads terrain.
        BlockPos probe = new BlockPos(x, level.getMinBuildHeight(), z);
        if (!level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) {
            return false;
        }
        int surface = RouteHeightSampler.surface(level, x, z);
        // Scans from 8 below to 4 above the sampled surface, clamped to the build limits, for any
        // track block or fake track.
        for (int y = Math.max(level.getMinBuildHeight(), surface - 8);
             y <= Math.min(level.getMaxBuildHeight() - 1, surface + 4);
             y++) {
            BlockState state = level.getBlockState(probe.atY(y));
            if (state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) return true;
        }
        return false;
    }

    private boolean crossesVillageZone(
            BlockPos start, BlockPos goal, int x1, int z1, int x2, int z2) {
        // A segment lying wholly inside the terminal zones is never blocked. A segment touching
        // one is checked only by point samples outside the zones, not by the transit test.
        boolean terminalEndpoint = inTerminalZone(x1, z1, start, goal)
                || inTerminalZone(x2, z2, start, goal);
        if (terminalEndpoint
                && inTerminalZone(x1, z1, start, goal)
                && inTerminalZone(x2, z2, start, goal)) {
            return false;
        }
        int length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
        int sx = Integer.signum(x2 - x1);
        int sz = Integer.signum(z2 - z1);
        // Samples every 4 blocks and ignores samples inside the terminal zones.
        for (int distance = 0; distance <= length; distance += 4) {
            int x = x1 + sx * distance;
            int z = z1 + sz * distance;
            if (inTerminalZone(x, z, start, goal)) continue;
            if (villageZones.blocksPointExceptTerminalZones(x, z, start, goal)) return true;
        }
        if (terminalEndpoint) return false;
        return villageZones.blocksTransitExceptTerminalZones(x1, z1, x2, z2, start, goal);
    }

    /**
     * Blocks a square of cells of radius ceil(clearance / grid), at least 1, around the cell
     * holding center. Example: clearance 40 and grid 32 give radius 2, a 5 × 5 block of 25 cells.
     */
    private void blockAround(BlockPos center) {
        int radius = Math.max(1, (Config.STRUCTURE_CLEARANCE.get() + grid - 1) / grid);
        // Cells use absolute multiples of grid, while the search lattice is anchored at the
        // segment start, so cell borders need not line up with lattice points.
        int cellX = Math.floorDiv(center.getX(), grid);
        int cellZ = Math.floorDiv(center.getZ(), grid);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long key = pack(cellX + dx, cellZ + dz);
                blockedCells.add(key);
                activeBlockedCells.add(key);
            }
        }
        maxActiveBlockedCells = Math.max(maxActiveBlockedCells, activeBlockedCells.size());
    }

    /**
     * Samples the leg every 4 blocks against activeBlockedCells, skipping terminal-zone samples so
     * that blocks never cut off an endpoint.
     */
    private boolean crossesBlockedCell(BlockPos start, BlockPos goal, int x1, int z1, int x2, int z2) {
        int length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
        int sx = Integer.signum(x2 - x1);
        int sz = Integer.signum(z2 - z1);
        for (int distance = 0; distance <= length; distance += 4) {
            int x = x1 + sx * distance;
            int z = z1 + sz * distance;
            if (inTerminalZone(x, z, start, goal)) continue;
            if (activeBlockedCells.contains(pack(
                    Math.floorDiv(x, grid), Math.floorDiv(z, grid)))) return true;
        }
        return false;
    }

    /**
     * Each block of height difference between the two sampled cells costs as much as 5 blocks of
     * length.
     */
    private double edgeCost(int x1, int z1, int x2, int z2) {
        int length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
        int h1 = height(x1, z1);
        int h2 = height(x2, z2);
        return length + Math.abs(h2 - h1) * 5.0;
    }

    /**
     * Samples one surface height per square of max(32, 4 × grid) blocks, at its centre, and caches
     * it. Example: grid 16 gives 64-block squares, so x 100 falls in cell 1 and is sampled at x
     * 96.
     */
    private int height(int x, int z) {
        int quantum = Math.max(32, grid * 4);
        int cellX = Math.floorDiv(x, quantum);
        int cellZ = Math.floorDiv(z, quantum);
        long key = pack(cellX, cellZ);
        int cached = heights.get(key);
        if (cached != Integer.MIN_VALUE) return cached;
        int sampleX = cellX * quantum + quantum / 2;
        int sampleZ = cellZ * quantum + quantum / 2;
        int sampled = RouteHeightSampler.surface(level, sampleX, sampleZ);
        heights.put(key, sampled);
        return sampled;
    }

    /**
     * score is the f value at push time; it may become stale, and the poll loop checks it.
     */
    private record QueueEntry(long node, double score) {
    }

    /**
     * Visited A* nodes, cached height cells and structure probes for one find call.
     */
    record SearchMetrics(int visitedNodes, int heightSamples, int structureProbes) {
        static SearchMetrics empty() {
            return new SearchMetrics(0, 0, 0);
        }
    }
}
