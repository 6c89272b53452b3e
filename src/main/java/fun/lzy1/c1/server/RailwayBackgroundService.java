/*
 * Plans railway work in the background around players in a server level, using per-player
 * exploration windows, a queue of village structure locates, station placement and edge planning,
 * all gated by config. tickPlayer runs for each player: it marks planned tiles, queues locate
 * samples, and moves or widens that player's window. tick runs once per level: it drops windows of
 * players who left, drains the locate queue at a throttled interval, places selected stations
 * inside windows, and asks RailNetworkPlanner for backbones, merges and growth. All state lives in
 * static maps keyed by level, and reset clears every one of them.
 */
package fun.lzy1.c1.server;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.plan.RailNetworkPlanner;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.station.StationPlacer;
import fun.lzy1.c1.station.StationPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class RailwayBackgroundService {
    /**
     * Upper bound for window expansion in updateExplorationWindow; a window never grows past 512
     * chunks from its center.
     */
    private static final int MAX_WINDOW_RADIUS_CHUNKS = 512;
    /**
     * A player keeps the current window only while fewer than this many chunks (Chebyshev
     * distance) from its center; stepping further recenters it.
     */
    private static final int WINDOW_FOLLOW_STEP_CHUNKS = 8;
    /**
     * Wall-clock budget of 25 ms for one locate batch, checked before each task after the first.
     */
    private static final long LOCATE_BATCH_TIME_BUDGET_NANOS = 25_000_000L;

    /**
     * One exploration window per player UUID per level; cleanupWindows removes entries for players
     * no longer in that level.
     */
    private static final ConcurrentHashMap<ServerLevel, ConcurrentHashMap<UUID, ExplorationWindow>> WINDOWS = new ConcurrentHashMap<>();
    /**
     * Per-level locate results keyed by exact sample position; locate stores only successful
     * searches, so a sample that found nothing is searched again next time.
     */
    private static final ConcurrentHashMap<ServerLevel, Map<LocateKey, Optional<BlockPos>>> LOCATE_CACHE = new ConcurrentHashMap<>();
    /**
     * Locate tasks waiting to run; processPendingLocates drains them in order of nearness to
     * players rather than insertion order.
     */
    private static final ConcurrentHashMap<ServerLevel, ConcurrentLinkedQueue<PendingLocate>> PENDING_LOCATES = new ConcurrentHashMap<>();
    /**
     * Keys of tasks currently in the queue, used to drop a new sample whose kind, merge cell and
     * radius match a pending one; a key is removed as soon as its task is polled.
     */
    private static final ConcurrentHashMap<ServerLevel, Set<PendingLocateKey>> PENDING_LOCATE_KEYS = new ConcurrentHashMap<>();
    /**
     * Game time at or after which a level's locate queue may drain again; a missing entry means
     * drain on the next tick.
     */
    private static final ConcurrentHashMap<ServerLevel, Long> NEXT_LOCATE_TICKS = new ConcurrentHashMap<>();

    /**
     * Each target adds one locate task per sample point in planAroundPlayer, so the number of
     * targets multiplies the queued work.
     */
    private static final List<StructureTarget> STRUCTURE_TARGETS = List.of(
            new StructureTarget(AnchorKind.VILLAGE, StructureTags.VILLAGE)
    );

    private RailwayBackgroundService() {
    }

    /**
     * Clears every per-level map; windows, queues and caches are rebuilt lazily as players and
     * levels tick again.
     */
    public static void reset() {
        WINDOWS.clear();
        LOCATE_CACHE.clear();
        PENDING_LOCATES.clear();
        PENDING_LOCATE_KEYS.clear();
        NEXT_LOCATE_TICKS.clear();
    }

    /**
     * floorDiv keeps negative coordinates in the right cell: with cell size 16, spawn x = -1 maps
     * to cell -1 rather than 0.
     */
    public static void markInitialRegionPlanned(ServerLevel level, RailwaySavedData data) {
        BlockPos spawn = level.getSharedSpawnPos();
        int cellSize = Config.EXPLORATION_CELL_SIZE.get();
        data.markExploredCell(Math.floorDiv(spawn.getX(), cellSize), Math.floorDiv(spawn.getZ(), cellSize));
    }

    /**
     * Runs only in the overworld and only when exploration generation is enabled; other dimensions
     * get no windows or queued locates.
     */
    public static void tickPlayer(ServerLevel level, RailwaySavedData data, ServerPlayer player) {
        if (level.dimension() != Level.OVERWORLD || !Config.ENABLE_EXPLORATION_GENERATION.get()) {
            return;
        }

        int pcx = player.chunkPosition().x;
        int pcz = player.chunkPosition().z;

        // Stride is clamped to at least 1 so the floorDiv below cannot divide by zero; with stride
        // 8, chunk -3 falls in tile -1.
        int stride = Math.max(1, Config.DYNAMIC_PLAN_STRIDE_CHUNKS.get());
        int tileX = Math.floorDiv(pcx, stride);
        int tileZ = Math.floorDiv(pcz, stride);
        // Planning at the dynamic radius happens only when the saved data reports this tile as
        // newly marked, so staying inside one tile plans once.
        boolean plannedNewTile = data.markPlannedTile(tileX, tileZ);
        if (plannedNewTile) {
            int radius = Config.DYNAMIC_PLAN_RADIUS_CHUNKS.get();
            planAroundPlayer(level, data, player, pcx, pcz, radius);
        }

        // Passing !plannedNewTile stops a newly created window from planning a second time when
        // the tile pass already planned around the player.
        updateExplorationWindow(level, data, player, pcx, pcz, !plannedNewTile);
    }

    public static void tick(ServerLevel level, RailwaySavedData data) {
        if (!Config.ENABLE_EXPLORATION_GENERATION.get()) {
            return;
        }
        // Cleanup runs first so the later steps never act on windows of players who left.
        cleanupWindows(level);
        long nextLocateTick = NEXT_LOCATE_TICKS.getOrDefault(level, 0L);
        if (level.getGameTime() >= nextLocateTick) {
            processPendingLocates(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
            // The queue drains at the shorter of the two configured intervals, but never more
            // often than once per tick; with 40 and 20 the next drain is 20 ticks later.
            int drainInterval = Math.min(Config.EXPLORATION_SCAN_INTERVAL_TICKS.get(),
                    Config.PLAYER_PLAN_INTERVAL_TICKS.get());
            NEXT_LOCATE_TICKS.put(level, level.getGameTime() + Math.max(1, drainInterval));
        }
        // Station placement reuses the per-tick locate limit as its cap on placement attempts.
        placeWindowStations(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
        planLocalBackbonesForWindows(level, data);
        // Network merges are planned for the whole data set, not limited to any window.
        RailNetworkPlanner.planNearbyNetworkMerges(data, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get());
        planLocalGrowthForWindows(level, data);
    }

    /**
     * With no windows for the level, every edge counts as inside, so callers never hold work back;
     * otherwise the edge midpoint's chunk must fall in some window's square.
     */
    public static boolean isInsideAnyPlayerWindow(ServerLevel level, RailEdge edge, RailwaySavedData data) {
        var perLevel = WINDOWS.get(level);
        if (perLevel == null || perLevel.isEmpty()) {
            return true;
        }
        BlockPos midpoint = edgeMidpoint(edge, data);
        // Shifting by 4 floors toward negative infinity, so block -1 lands in chunk -1.
        int mcx = midpoint.getX() >> 4;
        int mcz = midpoint.getZ() >> 4;
        for (ExplorationWindow window : perLevel.values()) {
            if (Math.abs(mcx - window.centerChunkX) <= window.radiusChunks
                    && Math.abs(mcz - window.centerChunkZ) <= window.radiusChunks) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when there are no players; otherwise the smallest squared distance from any
     * player's block position to the edge focus (the next piece to build, or the midpoint),
     * truncated from double to long.
     */
    public static long playerDistanceSquared(ServerLevel level,
                                             RailwaySavedData data,
                                             RailEdge edge,
                                             List<ServerPlayer> players) {
        if (players.isEmpty()) {
            return 0L;
        }
        BlockPos focus = edgeFocus(edge, data);
        long best = Long.MAX_VALUE;
        for (ServerPlayer player : players) {
            best = Math.min(best, (long) player.blockPosition().distSqr(Objects.requireNonNull(focus)));
        }
        return best;
    }

    /**
     * Converts the chunk square into block bounds (center chunk 10, radius 4 gives x from 96 to
     * 224), plans local growth first, then queues one locate per sample point and target.
     */
    private static void planAroundPlayer(ServerLevel level, RailwaySavedData data, ServerPlayer player,
                                          int centerChunkX, int centerChunkZ, int radiusChunks) {
        long started = System.nanoTime();
        int minX = (centerChunkX - radiusChunks) << 4;
        int maxX = (centerChunkX + radiusChunks) << 4;
        int minZ = (centerChunkZ - radiusChunks) << 4;
        int maxZ = (centerChunkZ + radiusChunks) << 4;
        BlockPos center = new BlockPos(centerChunkX << 4, 0, centerChunkZ << 4);
        int growthEdges = RailNetworkPlanner.planLocalGrowth(
                level,
                data,
                center,
                radiusChunks * 16,
                Config.MAX_EXPLORATION_EDGES_PER_PASS.get()
        );
        int locateRadius = Config.EXPLORATION_LOCATE_RADIUS_CHUNKS.get();
        // The queue and key set are created lazily, on the first planning pass for a level.
        ConcurrentLinkedQueue<PendingLocate> queue = PENDING_LOCATES.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue<>());
        Set<PendingLocateKey> keys = PENDING_LOCATE_KEYS.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet());
        int enqueued = 0;
        int merged = 0;

        // Samples are merged by exploration cell, so two sample points in the same cell with the
        // same kind and radius become one task.
        int mergeCellSize = Config.EXPLORATION_CELL_SIZE.get();
        for (BlockPos sample : samplePoints(minX, minZ, maxX, maxZ, player.blockPosition())) {
            for (StructureTarget target : STRUCTURE_TARGETS) {
                PendingLocateKey key = new PendingLocateKey(
                        target.kind(),
                        locateMergeCell(sample.getX(), mergeCellSize),
                        locateMergeCell(sample.getZ(), mergeCellSize),
                        locateRadius
                );
                // A failed add means a matching task is already pending; the sample is counted as
                // merged and skipped.
                if (!keys.add(key)) {
                    merged++;
                    continue;
                }
                // The task carries the window center and radius so a station found later can plan
                // its backbone in the area that queued it.
                queue.add(new PendingLocate(
                        key,
                        target.kind(),
                        target.tag(),
                        sample.immutable(),
                        locateRadius,
                        player.getGameProfile().getName(),
                        centerChunkX,
                        centerChunkZ,
                        radiusChunks
                ));
                enqueued++;
            }
        }
        if (enqueued > 0) {
            LogGate.devInfo("Queued {} dynamic village locate task(s), merged {} duplicate cell sample(s), and {} growth edge(s) for player {} near chunk {},{} (radius={} chunks, pending={}, planningMs={})",
                    enqueued,
                    merged,
                    growthEdges,
                    player.getGameProfile().getName(),
                    centerChunkX,
                    centerChunkZ,
                    radiusChunks,
                    queue.size(),
                    (System.nanoTime() - started) / 1_000_000L);
        } else {
            LogGate.devDebug("Dynamic plan around player {} at chunk {},{} queued {} growth edge(s); all {} locate sample(s) merged into pending cells",
                    player.getGameProfile().getName(),
                    centerChunkX,
                    centerChunkZ,
                    growthEdges,
                    merged);
        }
    }

    /**
     * Runs at most budget tasks, nearest to players first; a task whose locate finds nothing is
     * dropped and not requeued.
     */
    private static void processPendingLocates(ServerLevel level, RailwaySavedData data, int budget) {
        ConcurrentLinkedQueue<PendingLocate> queue = PENDING_LOCATES.get(level);
        if (queue == null || queue.isEmpty() || budget <= 0) {
            return;
        }
        long batchStarted = System.nanoTime();
        Set<PendingLocateKey> keys = PENDING_LOCATE_KEYS.get(level);
        int processed = 0;
        int foundCount = 0;
        int selectedCount = 0;
        int plannedCount = 0;

        // The first task always runs; later ones only while the batch stays within its time budget.
        PendingLocate task;
        // The processed == 0 test guarantees progress on every drain even when one locate alone
        // exceeds the time budget.
        while (processed < budget
                && (processed == 0 || System.nanoTime() - batchStarted < LOCATE_BATCH_TIME_BUDGET_NANOS)
                && (task = pollNearestPendingLocate(level, queue)) != null) {
            // The key is freed on poll, so the same cell can be queued again later whether or not
            // this locate succeeds.
            if (keys != null) {
                keys.remove(task.key());
            }
            processed++;
            long locateStarted = System.nanoTime();
            // Searches only chunks the level already has loaded, so the result depends on where
            // players have been.
            BlockPos found = locate(level, task.tag(), task.sample(), task.locateRadius(), task.kind());
            long locateNanos = System.nanoTime() - locateStarted;
            // Locates taking 50 ms or more are logged as warnings with the current queue length.
            if (locateNanos >= 50_000_000L) {
                Automaticrailwaygeneration.LOGGER.warn("Slow dynamic structure locate for {} around {} radius={} took {} ms (pending={})",
                        task.kind(), task.sample().toShortString(), task.locateRadius(), locateNanos / 1_000_000L, queue.size());
            }
            if (found == null) {
                continue;
            }

            foundCount++;
            RailAnchor candidate = RailAnchor.create(task.kind(), found);
            // Known-ness is read before addAnchor, because addAnchor may return an existing nearby
            // anchor instead; the task counts as a discovery only when the id was new and was kept
            // as is.
            boolean candidateKnown = data.anchor(candidate.id()).isPresent();
            RailAnchor village = data.addAnchor(candidate);
            boolean discovered = !candidateKnown && village.id().equals(candidate.id());
            if (!village.id().equals(candidate.id())) {
                LogGate.devDebug("Merged dynamic village report {} into existing anchor {} at {}",
                        found.toShortString(), village.id(), village.pos().toShortString());
            }

            // Unselected candidates stay registered but trigger no planning here.
            StationCandidate station = StationPlanner.registerVillageStation(level, data, village, false);
            if (!station.selected()) {
                if (discovered) {
                    LogGate.devDebug("Dynamic locate registered unselected station candidate {} for village {} near player {}",
                            station.id(), found.toShortString(), task.playerName());
                }
                continue;
            }
            selectedCount++;
            // A selected but unplaced station is left for placeWindowStations, which places it
            // under its own budget.
            if (!station.placed()) {
                if (discovered) {
                    LogGate.devInfo("Dynamic locate queued selected station candidate {} at {}; placement is budgeted separately",
                            station.id(), station.stationPos().toShortString());
                }
                continue;
            }

            // Edges are planned only for stations already placed: a backbone inside the task's
            // window plus one network connection, each successful connection adding one to
            // plannedCount.
            RailAnchor anchor = data.anchor(station.stationAnchor()).orElse(null);
            if (anchor == null) {
                continue;
            }
            BlockPos center = new BlockPos(task.centerChunkX() << 4, 0, task.centerChunkZ() << 4);
            plannedCount += RailNetworkPlanner.planLocalStationBackbone(
                    data,
                    center,
                    task.radiusChunks() * 16
            );
            if (RailNetworkPlanner.connectToNetwork(
                    data,
                    anchor,
                    Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get()).isPresent()) {
                plannedCount++;
            }
        }
        if (processed > 0) {
            LogGate.devInfo("Processed {} dynamic locate task(s): found={}, selectedStations={}, plannedEdges={}, pending={}, elapsedMs={}",
                    processed, foundCount, selectedCount, plannedCount, queue.size(),
                    (System.nanoTime() - batchStarted) / 1_000_000L);
        }
    }

    /**
     * Walks every station candidate but counts only attempts on selected, unplaced candidates
     * inside a window whose chunks are loaded; the budget caps attempts, not successes.
     */
    private static void placeWindowStations(ServerLevel level, RailwaySavedData data, int budget) {
        ConcurrentHashMap<UUID, ExplorationWindow> windows = WINDOWS.get(level);
        if (windows == null || windows.isEmpty() || budget <= 0) {
            return;
        }
        int attempts = 0;
        int placed = 0;
        for (StationCandidate candidate : data.stationCandidates()) {
            if (attempts >= budget) {
                break;
            }
            if (!candidate.selected() || candidate.placed() || !candidateInAnyWindow(candidate, windows)) {
                continue;
            }
            // Candidates in unloaded chunks are skipped without using budget, so they are retried
            // on a later tick.
            if (!StationPlacer.placementChunksLoaded(level, candidate)) {
                continue;
            }
            attempts++;
            if (StationPlacer.placeExplorationStationIfLoaded(level, data, candidate)) {
                placed++;
            }
        }
        if (attempts > 0) {
            LogGate.devInfo("Exploration station placement attempted {} candidate(s), placed={}", attempts, placed);
        }
    }

    /**
     * A candidate matches when either its station position or its village position lies inside a
     * window's square.
     */
    private static boolean candidateInAnyWindow(StationCandidate candidate,
                                                ConcurrentHashMap<UUID, ExplorationWindow> windows) {
        for (ExplorationWindow window : windows.values()) {
            int radiusBlocks = window.radiusChunks * 16;
            if (withinWindow(candidate.stationPos(), window, radiusBlocks)
                    || withinWindow(candidate.villagePos(), window, radiusBlocks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Square test in blocks around the window's chunk origin: center chunk 2 (block 32) with
     * radius 4 chunks (64 blocks) accepts x from -32 to 96.
     */
    private static boolean withinWindow(BlockPos pos, ExplorationWindow window, int radiusBlocks) {
        int centerX = window.centerChunkX << 4;
        int centerZ = window.centerChunkZ << 4;
        return Math.abs(pos.getX() - centerX) <= radiusBlocks
                && Math.abs(pos.getZ() - centerZ) <= radiusBlocks;
    }

    /**
     * Runs every tick for every window, with the backbone area matching each window's current
     * center and radius.
     */
    private static void planLocalBackbonesForWindows(ServerLevel level, RailwaySavedData data) {
        var perLevel = WINDOWS.get(level);
        if (perLevel == null || perLevel.isEmpty()) {
            return;
        }
        for (ExplorationWindow window : perLevel.values()) {
            BlockPos center = new BlockPos(window.centerChunkX << 4, 0, window.centerChunkZ << 4);
            RailNetworkPlanner.planLocalStationBackbone(data, center, window.radiusChunks * 16);
        }
    }

    /**
     * Picks the queued task whose sample is closest to any player in the level; when remove fails,
     * the chosen entry was taken from the queue in the meantime and the head is polled instead.
     */
    private static PendingLocate pollNearestPendingLocate(ServerLevel level, ConcurrentLinkedQueue<PendingLocate> queue) {
        if (queue.isEmpty()) {
            return null;
        }
        // Copying makes a stable list so the index from nearestSampleIndex refers to the same
        // task.
        List<PendingLocate> snapshot = new ArrayList<>(queue);
        // The queue can empty between the isEmpty check and the copy, so the snapshot is checked
        // again.
        if (snapshot.isEmpty()) {
            return null;
        }
        List<BlockPos> samples = snapshot.stream().map(PendingLocate::sample).toList();
        List<BlockPos> players = level.players().stream().map(Entity::blockPosition).toList();
        int nearest = nearestSampleIndex(samples, players);
        if (nearest >= 0) {
            PendingLocate selected = snapshot.get(nearest);
            if (queue.remove(selected)) {
                return selected;
            }
        }
        return queue.poll();
    }

    /**
     * Cell size is clamped to 1 to avoid division by zero; floorDiv maps -5 with cell size 16 to
     * cell -1.
     */
    static int locateMergeCell(int coordinate, int cellSize) {
        return Math.floorDiv(coordinate, Math.max(1, cellSize));
    }

    /**
     * Returns -1 for no samples and 0 when there are no focuses; otherwise the index of the sample
     * with the smallest horizontal squared distance to its nearest focus. Samples (0,0) and
     * (100,0) with focus (90,0) score 8100 and 100, giving index 1.
     */
    static int nearestSampleIndex(List<BlockPos> samples, List<BlockPos> focuses) {
        if (samples.isEmpty()) {
            return -1;
        }
        if (focuses.isEmpty()) {
            return 0;
        }
        int bestIndex = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < samples.size(); i++) {
            BlockPos sample = samples.get(i);
            long nearestFocus = Long.MAX_VALUE;
            for (BlockPos focus : focuses) {
                // Differences are widened to long before squaring so large coordinates cannot
                // overflow int.
                long dx = (long) sample.getX() - focus.getX();
                long dz = (long) sample.getZ() - focus.getZ();
                nearestFocus = Math.min(nearestFocus, dx * dx + dz * dz);
            }
            // Strict comparison keeps the earliest index on ties.
            if (nearestFocus < bestDistance) {
                bestDistance = nearestFocus;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * One per-pass edge cap is shared across all windows: with a cap of 10, if the first window
     * plans 7, the next may plan only 3.
     */
    private static void planLocalGrowthForWindows(ServerLevel level, RailwaySavedData data) {
        var perLevel = WINDOWS.get(level);
        if (perLevel == null || perLevel.isEmpty()) {
            return;
        }
        int remaining = Config.MAX_EXPLORATION_EDGES_PER_PASS.get();
        for (ExplorationWindow window : perLevel.values()) {
            if (remaining <= 0) {
                break;
            }
            BlockPos center = new BlockPos(window.centerChunkX << 4, 0, window.centerChunkZ << 4);
            int planned = RailNetworkPlanner.planLocalGrowth(
                    level,
                    data,
                    center,
                    window.radiusChunks * 16,
                    remaining);
            remaining -= planned;
        }
    }

    /**
     * A new window starts at the base radius. A player who stays close has the window widened once
     * no work remains inside it. Moving far enough recenters it, and leaving it entirely also
     * shrinks it back to the base radius.
     */
    private static void updateExplorationWindow(ServerLevel level, RailwaySavedData data, ServerPlayer player,
                                                 int pcx, int pcz, boolean planNewWindow) {
        var perLevel = WINDOWS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>());
        UUID playerId = player.getUUID();
        int baseRadius = Config.IDLE_PLAN_BASE_RADIUS_CHUNKS.get();
        int expandStep = Config.IDLE_PLAN_EXPAND_STEP_CHUNKS.get();

        ExplorationWindow window = perLevel.get(playerId);
        if (window == null) {
            ExplorationWindow created = new ExplorationWindow(pcx, pcz, baseRadius);
            // putIfAbsent settles a race with a concurrent creator; only the thread whose window
            // was stored plans around it.
            ExplorationWindow previous = perLevel.putIfAbsent(playerId, created);
            window = previous != null ? previous : created;
            if (previous == null) {
                if (planNewWindow) {
                    planAroundPlayer(level, data, player, pcx, pcz, baseRadius);
                }
                return;
            }
        }

        int distance = chebyshev(pcx, pcz, window.centerChunkX, window.centerChunkZ);
        // Expansion happens only while the player stays inside and near the center; radius 500
        // with step 16 becomes 512, and at 512 nothing changes.
        if (distance <= window.radiusChunks && distance < WINDOW_FOLLOW_STEP_CHUNKS) {
            if (isWindowFinished(level, window)) {
                int nextRadius = Math.min(MAX_WINDOW_RADIUS_CHUNKS, window.radiusChunks + expandStep);
                if (nextRadius > window.radiusChunks) {
                    window.radiusChunks = nextRadius;
                    planAroundPlayer(level, data, player, pcx, pcz, nextRadius);
                    LogGate.devInfo("Expanded exploration window for {} to {} chunks", player.getGameProfile().getName(), nextRadius);
                }
            }
            return;
        }

        // Leaving the window resets to the base radius; moving 8 or more chunks while still inside
        // recenters but keeps the current radius.
        int targetRadius = distance > window.radiusChunks ? baseRadius : window.radiusChunks;
        window.centerChunkX = pcx;
        window.centerChunkZ = pcz;
        window.radiusChunks = targetRadius;
        planAroundPlayer(level, data, player, pcx, pcz, targetRadius);
    }

    /**
     * A window is finished when no pending locate sample and no edge that is neither DONE nor
     * FAILED_FATAL has its midpoint chunk inside the window's square.
     */
    private static boolean isWindowFinished(ServerLevel level, ExplorationWindow window) {
        if (hasPendingLocatesInside(level, window)) {
            return false;
        }
        // Saved data is fetched from the level here, not passed in by the caller.
        RailwaySavedData data = RailwaySavedData.get(level);
        for (RailEdge edge : data.edges()) {
            if (edge.state() == EdgeState.DONE || edge.state() == EdgeState.FAILED_FATAL) {
                continue;
            }
            BlockPos midpoint = edgeMidpoint(edge, data);
            int mcx = midpoint.getX() >> 4;
            int mcz = midpoint.getZ() >> 4;
            if (Math.abs(mcx - window.centerChunkX) <= window.radiusChunks
                    && Math.abs(mcz - window.centerChunkZ) <= window.radiusChunks) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests each queued sample's chunk against the window's square, stopping at the first match.
     */
    private static boolean hasPendingLocatesInside(ServerLevel level, ExplorationWindow window) {
        var queue = PENDING_LOCATES.get(level);
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        for (PendingLocate task : queue) {
            int chunkX = task.sample().getX() >> 4;
            int chunkZ = task.sample().getZ() >> 4;
            if (Math.abs(chunkX - window.centerChunkX) <= window.radiusChunks
                    && Math.abs(chunkZ - window.centerChunkZ) <= window.radiusChunks) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes windows of UUIDs not among the level's current players; when none remain, the
     * level's windows, locate cache and drain time are dropped, while its pending queue and keys
     * are kept.
     */
    private static void cleanupWindows(ServerLevel level) {
        var perLevel = WINDOWS.get(level);
        if (perLevel == null || perLevel.isEmpty()) {
            return;
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            online.add(player.getUUID());
        }
        perLevel.keySet().removeIf(id -> !online.contains(id));
        if (perLevel.isEmpty()) {
            WINDOWS.remove(level);
            LOCATE_CACHE.remove(level);
            NEXT_LOCATE_TICKS.remove(level);
        }
    }

    /**
     * The cache key uses the exact sample coordinates, not the merge cell, so distinct samples in
     * one cell each search once.
     */
    private static BlockPos locate(ServerLevel level, TagKey<Structure> tag, BlockPos sample, int radius, AnchorKind kind) {
        Map<LocateKey, Optional<BlockPos>> cache = LOCATE_CACHE.computeIfAbsent(level,
                ignored -> synchronizedLocateCache());
        LocateKey key = new LocateKey(kind, sample.getX(), sample.getZ(), radius);
        Optional<BlockPos> cached = cache.get(key);
        if (cached != null) {
            return cached.orElse(null);
        }

        BlockPos result = findNearestLoadedStructure(level, tag, sample, radius);
        if (result != null) {
            cache.put(key, Optional.of(result));
        }
        return result;
    }

    /**
     * Scans a square of loaded chunks around the sample and returns the bounding-box center, at y
     * 0, of the nearest valid structure start matching the tag. The radius is cut to the view
     * distance plus 2, with a floor of 8: view 10 with radius 32 scans 12 chunks each way, a 25 by
     * 25 square.
     */
    private static BlockPos findNearestLoadedStructure(ServerLevel level,
                                                       TagKey<Structure> tag,
                                                       BlockPos sample,
                                                       int radiusChunks) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ChunkPos origin = new ChunkPos(sample);
        int loadedRadius = Math.min(radiusChunks, Math.max(8, level.getServer().getPlayerList().getViewDistance() + 2));
        BlockPos best = null;
        long bestDistance = Long.MAX_VALUE;
        Set<Long> visitedStarts = new HashSet<>();

        for (int dx = -loadedRadius; dx <= loadedRadius; dx++) {
            for (int dz = -loadedRadius; dz <= loadedRadius; dz++) {
                int chunkX = origin.x + dx;
                int chunkZ = origin.z + dz;
                // Chunks the level does not have are skipped, so this scan never loads or
                // generates terrain.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (var entry : chunk.getAllStarts().entrySet()) {
                    Holder<Structure> structure = registry.wrapAsHolder(entry.getKey());
                    if (!structure.is(tag)) {
                        continue;
                    }
                    StructureStart start = entry.getValue();
                    // Starts are deduplicated by their chunk position so each structure is
                    // measured once.
                    if (!start.isValid() || !visitedStarts.add(start.getChunkPos().toLong())) {
                        continue;
                    }
                    var box = start.getBoundingBox();
                    BlockPos candidate = new BlockPos(
                            (box.minX() + box.maxX()) / 2,
                            0,
                            (box.minZ() + box.maxZ()) / 2);
                    // The x term is widened to long before squaring, and the z difference is cast
                    // before multiplying, so neither square overflows int.
                    long distance = (long) candidate.getX() - sample.getX();
                    distance = distance * distance
                            + (long) (candidate.getZ() - sample.getZ()) * (candidate.getZ() - sample.getZ());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    // Access-ordered map that evicts the least recently used entry past 8192 entries.
    private static Map<LocateKey, Optional<BlockPos>> synchronizedLocateCache() {
        // Synchronization is needed because in an access-ordered map even get reorders entries, so
        // concurrent reads alone could corrupt it.
        return Collections.synchronizedMap(new LinkedHashMap<LocateKey, Optional<BlockPos>>(256, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<LocateKey, Optional<BlockPos>> eldest) {
                return size() > 8192;
            }
        });
    }

    /**
     * Returns 0 when the level has never had a queue.
     */
    public static int pendingLocateCount(ServerLevel level) {
        ConcurrentLinkedQueue<PendingLocate> queue = PENDING_LOCATES.get(level);
        return queue == null ? 0 : queue.size();
    }

    public static int activeWindowCount(ServerLevel level) {
        ConcurrentHashMap<UUID, ExplorationWindow> windows = WINDOWS.get(level);
        return windows == null ? 0 : windows.size();
    }

    /**
     * Returns ten points: the player's position first, then the center, the four corners and the
     * four side midpoints of the block square, each at y 0. For bounds 0..160 the center is (80,
     * 80).
     */
    private static List<BlockPos> samplePoints(int minX, int minZ, int maxX, int maxZ, BlockPos playerPos) {
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        List<BlockPos> samples = new ArrayList<>();
        samples.add(playerPos);
        samples.add(new BlockPos(midX, 0, midZ));
        samples.add(new BlockPos(minX, 0, minZ));
        samples.add(new BlockPos(maxX, 0, minZ));
        samples.add(new BlockPos(minX, 0, maxZ));
        samples.add(new BlockPos(maxX, 0, maxZ));
        samples.add(new BlockPos(midX, 0, minZ));
        samples.add(new BlockPos(midX, 0, maxZ));
        samples.add(new BlockPos(minX, 0, midZ));
        samples.add(new BlockPos(maxX, 0, midZ));
        return samples;
    }

    /**
     * A missing anchor falls back to the origin, which pulls the midpoint toward (0, 0); y is
     * always 0.
     */
    private static BlockPos edgeMidpoint(RailEdge edge, RailwaySavedData data) {
        BlockPos from = data.anchor(edge.from()).map(RailAnchor::pos).orElse(BlockPos.ZERO);
        BlockPos to = data.anchor(edge.to()).map(RailAnchor::pos).orElse(BlockPos.ZERO);
        return new BlockPos((from.getX() + to.getX()) / 2, 0, (from.getZ() + to.getZ()) / 2);
    }

    /**
     * Uses the next piece to build, clamped to the last piece once nextPiece runs past the end;
     * edges without pieces fall back to the midpoint.
     */
    static BlockPos edgeFocus(RailEdge edge, RailwaySavedData data) {
        if (edge.plan() != null && edge.plan().pieceCount() > 0) {
            int index = Math.min(edge.nextPiece(), edge.plan().pieceCount() - 1);
            return edge.plan().pieceAt(index).pos();
        }
        return edgeMidpoint(edge, data);
    }

    private static int chebyshev(int x1, int z1, int x2, int z2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(z1 - z2));
    }

    /**
     * Exact sample position plus kind and radius, unlike PendingLocateKey, which groups samples by
     * merge cell.
     */
    private record LocateKey(AnchorKind kind, int x, int z, int radius) {
    }

    private record PendingLocate(PendingLocateKey key,
                                 AnchorKind kind,
                                 TagKey<Structure> tag,
                                 BlockPos sample,
                                 int locateRadius,
                                 String playerName,
                                 int centerChunkX,
                                 int centerChunkZ,
                                 int radiusChunks) {
    }

    private record PendingLocateKey(AnchorKind kind, int cellX, int cellZ, int radius) {
    }

    /**
     * Mutable window shared across threads; volatile makes each field's update visible, though the
     * three fields are written one at a time.
     */
    private static final class ExplorationWindow {
        volatile int centerChunkX;
        volatile int centerChunkZ;
        volatile int radiusChunks;

        ExplorationWindow(int centerChunkX, int centerChunkZ, int radiusChunks) {
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Pairs the anchor kind stored for a found structure with the structure tag searched for it.
     */
    private record StructureTarget(AnchorKind kind, TagKey<Structure> tag) {
    }
}
