/*
 * Moves railway edges through their lifecycle. A route is solved, the chunks along it are loaded,
 * the corridor clearance is preflighted, the track pieces are placed one by one, the Create curves
 * are connected, and the Create graph is verified before the edge becomes DONE and nearby
 * stations, tracks and village hubs are linked. The blocking entry points run each edge to the end
 * in one call. tick instead shares per-tick budgets (time, world edits, blocks, finalizations,
 * forced chunk loads) across the pending edges nearest to players. Incremental resume points live
 * in static maps keyed by edge id, and every failure goes through retryMaterialization for a
 * backoff delay or a fatal stop.
 */
package fun.lzy1.c1.materialize;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.mixin.server.MinecraftServerAccessor;
import fun.lzy1.c1.plan.RailNetworkPlanner;
import fun.lzy1.c1.plan.SpawnRadius;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.server.InitialGenerationStatus;
import fun.lzy1.c1.server.RailwayBackgroundService;
import fun.lzy1.c1.server.RailwaySolveExecutor;
import fun.lzy1.c1.solve.ConservativeTrackSolver;
import fun.lzy1.c1.solve.VillageHubConnector;
import fun.lzy1.c1.solve.VillageZoneIndex;
import fun.lzy1.c1.station.StationPlacer;

import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Pair;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Executes route solving and Create-compatible materialization budgets for both
 * startup and player exploration.
 */
public final class RailwayMaterializer {
    /**
     * Horizontal reach in blocks for nearby-track work: the circular scan in
     * findNearbyDisconnectedTrack and the square box used to collect this edge's own committed
     * pieces.
     */
    private static final int NEARBY_TRACK_SCAN_RADIUS = 64;
    /**
     * Vertical half-height of both nearby-track scans, so a scan covers 33 layers centred on the
     * endpoint's Y.
     */
    private static final int NEARBY_TRACK_VERTICAL_RADIUS = 16;
    /**
     * Attempt count at which a persistent failure turns the edge FAILED_FATAL; errors mentioning
     * an endpoint height delta use a limit of 2 instead.
     */
    private static final int MAX_PERSISTENT_RETRIES = 6;
    /**
     * A single forced FULL chunk load taking at least 50 ms during incremental preflight is logged
     * as a warning.
     */
    private static final long SLOW_CHUNK_LOAD_NANOS = 50_000_000L;
    /**
     * Resumable chunk-preload and exact-preflight state per edge, held only in memory across
     * ticks; an entry is discarded when the edge's plan object changes, on success, or on failure.
     */
    private static final Map<UUID, ChunkPreloadProgress> PRELOAD_PROGRESS = new HashMap<>();
    /**
     * Resumable adjacency and propagation progress per edge for completeGraphIncrementally;
     * removed when verification finishes or the edge fails.
     */
    private static final Map<UUID, GraphCompletionProgress> GRAPH_PROGRESS = new HashMap<>();
    /**
     * Edges that have already spent their single reroute after an exact preflight obstacle; a
     * second obstacle while the id is present is rethrown instead of rerouting again.
     */
    private static final Set<UUID> PREFLIGHT_DETOUR_ATTEMPTED = new HashSet<>();

    private RailwayMaterializer() {
    }

    /**
     * Drops every in-memory resume point, so edges in flight restart incremental preflight and
     * graph verification from the beginning on their next tick; edge state held in saved data is
     * not touched here.
     */
    public static void reset() {
        PRELOAD_PROGRESS.clear();
        GRAPH_PROGRESS.clear();
        PREFLIGHT_DETOUR_ATTEMPTED.clear();
        RailCorridorIndex.clearCache();
        RailwayWorldEditMetrics.reset();
    }

    /**
     * Solves only draft edges that touch the spawn radius, without placing blocks; a solve failure
     * replans the edge instead of scheduling a retry, leaving it for blocking materialization to
     * solve again.
     */
    public static void solveSpawnRadiusPlanned(ServerLevel level) {
        RailwaySavedData data = RailwaySavedData.get(level);
        // Iterates a copy, so edges added to the saved data while solving are not visited in this
        // pass.
        for (RailEdge edge : new ArrayList<>(data.edges())) {
            if (!isRouteDraft(edge) || !SpawnRadius.edgeTouchesSpawnRadius(level, data, edge)) {
                continue;
            }
            try {
                solve(level, data, edge);
            } catch (RuntimeException failure) {
                edge.replan();
                data.changed();
                Automaticrailwaygeneration.LOGGER.warn(
                    "Railway edge {} could not be preview-solved inside spawn radius; keeping it draft for blocking materialization",
                    edge.id(), failure);
            }
        }
    }

    /**
     * Runs every non-terminal edge to completion with initialBootstrap set, reporting edge-level
     * progress, then stitches village hub junctions; the recorded edit count is the global
     * setBlock counter delta over the whole call, stitching included.
     */
    public static void materializeBlocking(ServerLevel level) {
        RailwaySavedData data = RailwaySavedData.get(level);
        long editsBefore = RailwayWorldEditMetrics.setBlockCalls();
        // The total is counted once up front, so edges queued during the loop (for example by the
        // nearby-track hook) are neither counted nor materialized in this call.
        int totalEdges = (int) data.edges().stream().filter(
                edge -> edge.state() != EdgeState.DONE && edge.state() != EdgeState.FAILED_FATAL).count();
        int edgeIndex = 0;
        for (RailEdge edge : new ArrayList<>(data.edges())) {
            if (edge.state() == EdgeState.DONE || edge.state() == EdgeState.FAILED_FATAL) {
                continue;
            }
            // edgeIndex counts only edges actually attempted, so the start report shows edgeIndex
            // - 1 finished and the end report edgeIndex finished out of totalEdges.
            edgeIndex++;
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.progress(
                        edgeIndex - 1,
                        totalEdges,
                        "gui.automaticrailwaygeneration.initial_generation.detail.edge_start",
                        edgeIndex,
                        totalEdges
                );
            }
            materializeEdgeBlocking(level, data, edge, true);
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.progress(
                        edgeIndex,
                        totalEdges,
                        "gui.automaticrailwaygeneration.initial_generation.detail.edge_finished",
                        edgeIndex,
                        totalEdges
                );
            }
        }
        if (InitialGenerationStatus.active()) {
            InitialGenerationStatus.detailKey(
                    "gui.automaticrailwaygeneration.initial_generation.detail.stitching_junctions");
        }
        VillageHubConnector.stitchAll(level, data);
        data.recordWorldSetBlockCalls(RailwayWorldEditMetrics.setBlockCalls() - editsBefore);
    }

    /**
     * Materializes one connector edge in blocking mode without bootstrap progress reporting;
     * terminal edges are left untouched and nothing is recorded for them.
     */
    public static void materializeConnector(ServerLevel level, RailwaySavedData data, RailEdge connector) {
        if (connector.state() == EdgeState.DONE || connector.state() == EdgeState.FAILED_FATAL) return;
        long editsBefore = RailwayWorldEditMetrics.setBlockCalls();
        materializeEdgeBlocking(level, data, connector, false);
        data.recordWorldSetBlockCalls(RailwayWorldEditMetrics.setBlockCalls() - editsBefore);
    }

    /**
     * Blocking materialization limited to non-terminal edges touching the spawn radius; each edge
     * runs to completion or to a scheduled retry before the next one starts.
     */
    public static void materializeSpawnRadiusBlocking(ServerLevel level) {
        RailwaySavedData data = RailwaySavedData.get(level);
        long editsBefore = RailwayWorldEditMetrics.setBlockCalls();
        for (RailEdge edge : new ArrayList<>(data.edges())) {
            if (edge.state() == EdgeState.DONE || edge.state() == EdgeState.FAILED_FATAL) continue;
            if (SpawnRadius.edgeTouchesSpawnRadius(level, data, edge)) {
                materializeEdgeBlocking(level, data, edge, false);
            }
        }
        data.recordWorldSetBlockCalls(RailwayWorldEditMetrics.setBlockCalls() - editsBefore);
    }

    /**
     * Drives one edge from whatever state it is in to DONE in a single call. Retryable edges still
     * cooling down return at once. Drafts are solved, the chunk preload and exact preflight always
     * run, and placement resumes at nextPiece, so a call after a partial run continues instead of
     * restarting. Curves resume at nextCurve before the strict graph check. Any RuntimeException
     * is caught here and turned into a replan, a block rebuild and/or a retry schedule, so callers
     * never see it.
     */
    private static void materializeEdgeBlocking(
            ServerLevel level,
            RailwaySavedData data,
            RailEdge edge,
            boolean initialBootstrap
    ) {
        long materializeStarted = System.nanoTime();
        try {
            // Only FAILED_FATAL is skipped here; DONE edges are filtered out by every caller
            // shown.
            if (edge.state() == EdgeState.FAILED_FATAL) return;
            if (initialBootstrap && InitialGenerationStatus.active()) {
                InitialGenerationStatus.detailKey(
                        "gui.automaticrailwaygeneration.initial_generation.detail.preparing_edge",
                        shortId(edge),
                        edge.state().name()
                );
            }
            if (edge.state() == EdgeState.FAILED_RETRYABLE) {
                // A retryable edge still before its retry tick is left unchanged and the call
                // returns without touching the world.
                if (level.getGameTime() < edge.retryAtTick()) {
                    LogGate.devDebug(
                        "Railway edge {} is cooling down until tick {} after retryable failure: {}",
                        edge.id(), edge.retryAtTick(), edge.lastError());
                    return;
                }
                edge.resetForRetry();
                data.changed();
            }
            if (isRouteDraft(edge)) {
                if (initialBootstrap) {
                    InitialGenerationStatus.phase(
                            InitialGenerationStatus.Phase.ROUTING,
                            "gui.automaticrailwaygeneration.initial_generation.detail.solving_edge",
                            shortId(edge)
                    );
                }
                solve(level, data, edge);
            }
            // Reached both by edges solved just above and by edges that were already solved when
            // the call began.
            if (isRouteSolved(edge)) {
                edge.state(EdgeState.CHUNK_PENDING);
                data.changed();
            }
            if (initialBootstrap) {
                InitialGenerationStatus.phase(
                        InitialGenerationStatus.Phase.LOADING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.loading_edge",
                        shortId(edge)
                );
            }
            // Runs whatever state the edge resumed in; it may replan and re-solve once, and an
            // IllegalArgumentException from the second attempt falls to the catch below.
            preflightWithLoadedDetour(level, data, edge);
            if (edge.state() == EdgeState.CHUNK_PENDING) {
                edge.state(EdgeState.BLOCKS_PENDING);
                data.changed();
            }
            if (initialBootstrap) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.BUILDING);
                InitialGenerationStatus.progress(
                        edge.nextPiece(),
                        edge.plan().pieceCount() + edge.plan().curves().size(),
                        "gui.automaticrailwaygeneration.initial_generation.detail.placing_track",
                        shortId(edge)
                );
            }
            // nextPiece is persisted through data.changed after each piece, so an interrupted run
            // resumes at the first unplaced piece.
            while (edge.nextPiece() < edge.plan().pieceCount()) {
                TrackPiece piece = edge.plan().pieceAt(edge.nextPiece());
                // A piece already present as compatible, graph-connected track is counted as
                // placed without clearing the corridor or writing a block.
                if (reuseExistingTrack(level, edge, piece)) {
                    edge.advancePiece();
                    data.changed();
                    continue;
                }
                // The corridor is prepared before the track is placed, so terrain cleared or
                // filled for this piece cannot overwrite the new track block.
                RailCorridorPreparer.prepareTrack(level, piece, edge.nextPiece());
                CreateTrackCompat.placeTrack(level, piece);
                edge.advancePiece();
                if (initialBootstrap) {
                    InitialGenerationStatus.progress(
                            edge.nextPiece(),
                            edge.plan().pieceCount() + edge.plan().curves().size(),
                            "gui.automaticrailwaygeneration.initial_generation.detail.track_blocks",
                            edge.nextPiece(),
                            edge.plan().pieceCount(),
                            piece.pos().toShortString()
                    );
                }
                data.changed();
                // Logs the first piece and every 256th piece (256, 512, ...) to keep log volume
                // bounded on long routes.
                if (edge.nextPiece() == 1 || edge.nextPiece() % 256 == 0) {
                    LogGate.devInfo("{} railway generation {}/{} at {}",
                        initialBootstrap ? "Initial" : "Spawn-radius",
                        edge.nextPiece(), edge.plan().pieceCount(), piece.pos().toShortString());
                }
            }
            // GRAPH_PENDING is saved before curve finalization, so a failure from here on leaves
            // the edge marked as fully placed.
            edge.state(EdgeState.GRAPH_PENDING);
            data.changed();
            if (initialBootstrap) {
                InitialGenerationStatus.phase(
                        InitialGenerationStatus.Phase.FINALIZING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.connecting_curves",
                        shortId(edge)
                );
            }
            finalizeGraph(level, edge);
            // DONE is saved before the hooks run, so committedTrackPositionsNear counts this
            // edge's full plan when the nearby-track scan excludes its own track.
            edge.state(EdgeState.DONE);
            data.changed();
            activateConnectedStationExits(level, data, edge);
            tryConnectNearbyTrack(level, data, edge);
            VillageHubConnector.tryConnect(level, data, edge);
            LogGate.devInfo("Railway edge {} completed via {} ({} blocks, {} curves)",
                edge.id(), initialBootstrap ? "bootstrap" : "spawn-radius batch",
                edge.plan().pieceCount(), edge.plan().curves().size());
            LogGate.devInfo("Railway edge {} materialization total {} ms",
                edge.id(), (System.nanoTime() - materializeStarted) / 1_000_000L);
        } catch (RuntimeException failure) {
            // A late geometry failure is an IllegalArgumentException raised after every piece is
            // placed, during curve connection or graph checks, where the plan itself is judged
            // unusable.
            boolean lateGeometryFailure = failure instanceof IllegalArgumentException
                    && edge.plan() != null
                    && edge.nextPiece() >= edge.plan().pieceCount();
            // The plan is discarded for a junction exception, for an IllegalArgumentException
            // before any piece was placed, or for a late geometry failure; an
            // IllegalArgumentException midway through placement keeps the plan and its progress.
            if (failure instanceof CreateTrackCompat.UnexpectedTrackJunctionException
                    || (failure instanceof IllegalArgumentException
                    && (edge.nextPiece() == 0 || lateGeometryFailure))) {
                if (lateGeometryFailure) {
                    Automaticrailwaygeneration.LOGGER.warn(
                            "Railway edge {} discarded its completed blocking plan after late Create geometry validation failed: {}",
                            edge.id(), failure.getMessage());
                }
                edge.replanPreservingAttempts();
            }
            // Adjacency or missing-block-entity failures after full placement reset piece
            // progress, so the next run walks every piece again; reuseExistingTrack skips the ones
            // that are already correct.
            if (shouldRebuildBlocks(edge, failure)) {
                Automaticrailwaygeneration.LOGGER.warn(
                        "Railway edge {} will rebuild track blocks after graph validation failure: {}",
                        edge.id(), failure.getMessage());
                edge.resetProgressPreservingAttempts();
            }
            // Any IllegalArgumentException counts as persistent and gets exponential backoff plus
            // the fatal limit; other failures are persistent only if their message matches
            // isPersistentPlanningFailure.
            retryMaterialization(
                    edge, level.getGameTime(), failure.toString(), isPersistentPlanningFailure(failure));
            data.changed();
            if (edge.state() == EdgeState.FAILED_FATAL) {
                Automaticrailwaygeneration.LOGGER.error(
                        "Railway edge {} stopped during {} materialization after repeated persistent failures: {}",
                        edge.id(), initialBootstrap ? "bootstrap" : "spawn-radius", edge.lastError());
            } else {
                Automaticrailwaygeneration.LOGGER.warn(
                        "Railway edge {} paused during {} materialization; retry {} at tick {}",
                        edge.id(),
                        initialBootstrap ? "bootstrap" : "spawn-radius",
                        edge.attempts(),
                        edge.retryAtTick(),
                        failure);
            }
        }
    }

    /**
     * Advances pending edges under shared per-tick budgets: wall time, world setBlock calls,
     * placed pieces, curve and graph finalization units, and forced chunk loads. Edges are handled
     * nearest-player first. When the background solver is not in use, at most one synchronous
     * route solve runs per tick. Every loop is guarded by the budgets and stops between pieces or
     * steps, so one tick advances several edges only partly. A single placement or load can still
     * overshoot a budget, which is reported at the end.
     */
    public static void tick(ServerLevel level) {
        RailwaySavedData data = RailwaySavedData.get(level);
        long tickStarted = System.nanoTime();
        // Configured milliseconds converted to nanoseconds to compare against System.nanoTime
        // deltas; for example, 5 ms becomes 5,000,000 ns.
        long tickTimeBudget = Config.MAX_GENERATION_MILLIS_PER_TICK.get() * 1_000_000L;
        long editCountAtStart = RailwayWorldEditMetrics.setBlockCalls();
        int worldEditBudget = Config.MAX_WORLD_EDITS_PER_TICK.get();
        boolean routeSolveStarted = false;
        int remainingBlocks = Config.MAX_BLOCKS_PER_TICK.get();
        int remainingFinalizations = Config.MAX_FINALIZATION_TASKS_PER_TICK.get();
        int remainingChunkLoads = Config.MAX_CHUNK_LOADS_PER_TICK.get();
        boolean devLogging = LogGate.devEnabled();
        // Chunks requested by loadAround during this tick, so consecutive pieces in the same chunk
        // do not request it again.
        LongSet loadedChunksThisTick = new LongOpenHashSet();
        List<ServerPlayer> players = new ArrayList<>(level.players());
        // Snapshot of non-terminal edges sorted by squared player distance; edges added during the
        // tick wait for the next one, and state changes below act on the same edge objects.
        List<RailEdge> edges = data.edges().stream().filter(edge ->
                edge.state() != EdgeState.DONE && edge.state() != EdgeState.FAILED_FATAL)
            .sorted(Comparator.comparingLong(edge -> RailwayBackgroundService.playerDistanceSquared(
                level, data, edge, players)))
            .toList();
        for (RailEdge edge : edges) {
            // Checked before each edge, so an edge that used the remaining time stops further
            // edges this tick.
            if (System.nanoTime() - tickStarted >= tickTimeBudget) break;
            if (edge.state() == EdgeState.FAILED_RETRYABLE) {
                // Retires an obsolete repair edge before its cooldown check, so it stops being
                // retried even while waiting for its retry tick.
                if (isRedundantGeneratedTrackRepair(data, edge)) {
                    edge.fatal("obsolete nearby-track repair rediscovered ARG-generated track");
                    data.changed();
                    Automaticrailwaygeneration.LOGGER.warn(
                            "Retired obsolete railway repair edge {} because its isolated endpoint lies on an already completed ARG route; growth frontiers are released",
                            edge.id());
                    continue;
                }
                if (level.getGameTime() < edge.retryAtTick()) continue;
                edge.resetForRetry();
                data.changed();
            }
            try {
                // When the background solver is used, draft edges match none of the state branches
                // below and do nothing in this tick.
                if (isRouteDraft(edge) && !RailwaySolveExecutor.usesBackgroundSolver()) {
                    // After one synchronous solve in this tick, later draft edges are skipped; the
                    // continue also bypasses the bottom budget check, which the next edge's time
                    // check covers.
                    if (routeSolveStarted) continue;
                    routeSolveStarted = true;
                    solve(level, data, edge);
                }
                if (isRouteSolved(edge)) {
                    // Rechecked on every preflight tick because another edge may have completed
                    // and bound the same anchor to a different physical position since this route
                    // was solved.
                    validateSharedEndpointBindings(data, edge);
                    PreflightStep preflight = preflightIncrementally(
                            level, data, edge, remainingChunkLoads);
                    // Forced loads come from one budget shared by all edges this tick; an edge
                    // later in the order may get a budget of zero and can then advance only over
                    // chunks that are already loaded.
                    remainingChunkLoads -= preflight.forcedChunkLoads();
                    // The edge stays ROUTE_SOLVED or SOLVED and resumes its preflight from the
                    // saved progress next tick.
                    if (!preflight.complete()) continue;
                    edge.state(EdgeState.CHUNK_PENDING);
                    data.changed();
                    LogGate.devInfo(
                        "Railway edge {} route confirmed with chunk span X=[{}..{}] Z=[{}..{}]",
                        edge.id(),
                        edge.plan().minChunkX(),
                        edge.plan().maxChunkX(),
                        edge.plan().minChunkZ(),
                        edge.plan().maxChunkZ()
                    );
                }
                // CHUNK_PENDING is promoted at once, so an edge that finished preflight can start
                // placing blocks in the same tick.
                if (edge.state() == EdgeState.CHUNK_PENDING) {
                    edge.state(EdgeState.BLOCKS_PENDING);
                    data.changed();
                    LogGate.devInfo("Railway edge {} entering block materialization: {} blocks, {} curves",
                        edge.id(), edge.plan().pieceCount(), edge.plan().curves().size());
                }
                // Each step of the loop stops on piece budget, world-edit budget or time budget,
                // checking all three before each piece.
                if (edge.state() == EdgeState.BLOCKS_PENDING && remainingBlocks > 0) {
                    while (edge.nextPiece() < edge.plan().pieceCount()
                        && remainingBlocks > 0
                        && RailwayWorldEditMetrics.setBlockCalls() - editCountAtStart < worldEditBudget
                        && System.nanoTime() - tickStarted < tickTimeBudget) {
                        TrackPiece piece = edge.plan().pieceAt(edge.nextPiece());
                        // A reused piece costs one unit of the block budget but no world edits.
                        if (reuseExistingTrack(level, edge, piece)) {
                            edge.advancePiece();
                            remainingBlocks--;
                            data.changed();
                            continue;
                        }
                        // With exploration generation on, chunks within the corridor half-width
                        // plus one block of the piece are requested before the corridor is
                        // prepared; at most one request per chunk per tick.
                        if (Config.ENABLE_EXPLORATION_GENERATION.get()) {
                            loadAround(level, piece.pos(),
                                    Config.CORRIDOR_HALF_WIDTH.get() + 1, loadedChunksThisTick);
                        }
                        RailCorridorPreparer.Result prepared =
                            RailCorridorPreparer.prepareTrack(level, piece, edge.nextPiece());
                        CreateTrackCompat.placeTrack(level, piece);
                        edge.advancePiece();
                        remainingBlocks--;
                        data.changed();
                        if (devLogging && (edge.nextPiece() == 1 || edge.nextPiece() % 256 == 0)) {
                            LogGate.devInfo("Railway edge {} materialization progress {}/{} at {}",
                                edge.id(), edge.nextPiece(), edge.plan().pieceCount(),
                                piece.pos().toShortString());
                        }
                        // Tree removal ends block placement for every remaining edge this tick by
                        // zeroing the block budget, while finalization units are kept for graph
                        // work.
                        if (prepared.removedTrees() > 0) {
                            if (devLogging) {
                                LogGate.devInfo(
                                        "Railway edge {} removed {} intersecting tree(s) at {} ({} log/leaf blocks)",
                                        edge.id(),
                                        prepared.removedTrees(),
                                        piece.pos().toShortString(),
                                        prepared.clearedBlocks());
                            }
                            remainingBlocks = 0;
                        } else if (prepared.protectedBlocks() > 0) {
                            if (devLogging) {
                                LogGate.devWarn(
                                        "Railway edge {} preserved {} protected side-clearance block(s) near {}",
                                        edge.id(), prepared.protectedBlocks(), piece.pos().toShortString());
                            }
                        } else if (prepared.clearedBlocks() > 0 && devLogging) {
                            LogGate.devDebug(
                                    "Railway edge {} prepared corridor at {}: cleared={}, foundation={}, trees={}, protected={}",
                                    edge.id(), piece.pos().toShortString(),
                                    prepared.clearedBlocks(), prepared.foundationBlocks(),
                                    prepared.removedTrees(), prepared.protectedBlocks());
                        }
                        // Exhausting the world-edit budget zeroes both budgets, which ends this
                        // edge's work and makes the check at the bottom leave the edge loop.
                        if (RailwayWorldEditMetrics.setBlockCalls() - editCountAtStart >= worldEditBudget) {
                            remainingBlocks = 0;
                            remainingFinalizations = 0;
                        }
                    }
                    // Reached both when the loop finished the plan and when the plan had no
                    // remaining pieces on entry.
                    if (edge.nextPiece() >= edge.plan().pieceCount()) {
                        edge.state(EdgeState.GRAPH_PENDING);
                        data.changed();
                        if (devLogging) {
                            LogGate.devInfo(
                                    "Railway edge {} placed all blocks; Create graph finalization is pending",
                                    edge.id());
                        }
                    }
                }
                if (edge.state() == EdgeState.GRAPH_PENDING && remainingFinalizations > 0) {
                    // Each curve costs one finalization unit; nextCurve is saved after each so
                    // curve connection resumes where it stopped.
                    while (edge.nextCurve() < edge.plan().curves().size() && remainingFinalizations > 0) {
                        CurveBlueprint curve = edge.plan().curves().get(edge.nextCurve());
                        // Curve chunks are loaded synchronously here and do not count against the
                        // forced chunk load budget.
                        preloadCurveChunks(level, curve);
                        finalizeCurve(level, curve);
                        edge.advanceCurve();
                        data.changed();
                        remainingFinalizations--;
                        if (RailwayWorldEditMetrics.setBlockCalls() - editCountAtStart >= worldEditBudget) {
                            remainingFinalizations = 0;
                        }
                    }
                    // Graph verification starts only once every curve is connected and a unit
                    // remains; each call consumes one unit whether or not it finishes.
                    if (edge.nextCurve() >= edge.plan().curves().size() && remainingFinalizations > 0) {
                        boolean complete = completeGraphIncrementally(level, edge);
                        remainingFinalizations--;
                        if (complete) {
                            edge.state(EdgeState.DONE);
                            data.changed();
                            activateConnectedStationExits(level, data, edge);
                            tryConnectNearbyTrack(level, data, edge);
                            VillageHubConnector.tryConnect(level, data, edge);
                            if (devLogging) {
                                LogGate.devInfo("Railway edge {} completed with {} blocks and {} curves",
                                        edge.id(), edge.plan().pieceCount(), edge.plan().curves().size());
                            }
                        }
                    }
                }
            } catch (CreateTrackCompat.ChunkUnavailableException unavailable) {
                clearPreflightProgress(edge.id());
                edge.retry(unavailable.getMessage(),
                        level.getGameTime() + Config.RETRY_DELAY_TICKS.get());
                data.changed();
                // Logs the first attempt and every 20th, since chunk waits can repeat many times.
                if (devLogging && (edge.attempts() == 1 || edge.attempts() % 20 == 0)) {
                    LogGate.devInfo(
                        "Railway edge {} paused at progress {}/{} because a chunk is unloaded; retry {} at tick {} ({})",
                        edge.id(), edge.nextPiece(), edge.plan() == null ? 0 : edge.plan().pieceCount(),
                        edge.attempts(), edge.retryAtTick(), edge.lastError());
                }
            } catch (IllegalArgumentException invalidPlan) {
                // Plan-level failures always count as persistent. The plan is discarded on a
                // junction exception, on a failure before any piece was placed, or after full
                // placement; a failure midway keeps the placed progress.
                clearPreflightProgress(edge.id());
                if (invalidPlan instanceof CreateTrackCompat.UnexpectedTrackJunctionException
                        || edge.nextPiece() == 0
                        || (edge.plan() != null && edge.nextPiece() >= edge.plan().pieceCount())) {
                    if (edge.plan() != null && edge.nextPiece() >= edge.plan().pieceCount()) {
                        Automaticrailwaygeneration.LOGGER.warn(
                                "Railway edge {} discarded its completed block plan after late Create geometry validation failed: {}",
                                edge.id(), invalidPlan.getMessage());
                    }
                    edge.replanPreservingAttempts();
                }
                retryMaterialization(edge, level.getGameTime(), invalidPlan.getMessage(), true);
                data.changed();
                if (edge.state() == EdgeState.FAILED_FATAL) {
                    Automaticrailwaygeneration.LOGGER.error(
                            "Railway edge {} stopped after {} persistent route/preflight failures: {}",
                            edge.id(), edge.attempts(), invalidPlan.getMessage());
                } else {
                    Automaticrailwaygeneration.LOGGER.warn(
                            "Railway edge {} has no legal solution yet; retry {} at tick {}: {}",
                            edge.id(), edge.attempts(), edge.retryAtTick(), invalidPlan.getMessage());
                }
            } catch (RuntimeException transientFailure) {
                // Other failures drop all resume state for the edge, including graph progress, so
                // verification restarts from the first adjacency after the retry.
                clearPreflightProgress(edge.id());
                GRAPH_PROGRESS.remove(edge.id());
                if (shouldRebuildBlocks(edge, transientFailure)) {
                    Automaticrailwaygeneration.LOGGER.warn(
                            "Railway edge {} will rebuild track blocks after graph validation failure: {}",
                            edge.id(), transientFailure.getMessage());
                    edge.resetProgressPreservingAttempts();
                }
                retryMaterialization(edge, level.getGameTime(), transientFailure.toString(),
                        isPersistentPlanningFailure(transientFailure));
                data.changed();
                if (edge.state() == EdgeState.FAILED_FATAL) {
                    Automaticrailwaygeneration.LOGGER.error(
                            "Railway edge {} stopped after repeated materialization failures: {}",
                            edge.id(), edge.lastError());
                } else {
                    Automaticrailwaygeneration.LOGGER.warn(
                            "Railway edge {} will retry after materialization failure; retry {} at tick {}",
                            edge.id(), edge.attempts(), edge.retryAtTick(), transientFailure);
                }
            }
            // Stops the edge loop when both work budgets are spent or either global budget is
            // gone; with only the block budget spent, later edges can still use finalization
            // units.
            if ((remainingBlocks <= 0 && remainingFinalizations <= 0)
                    || RailwayWorldEditMetrics.setBlockCalls() - editCountAtStart >= worldEditBudget
                    || System.nanoTime() - tickStarted >= tickTimeBudget) {
                break;
            }
        }
        long editCalls = RailwayWorldEditMetrics.setBlockCalls() - editCountAtStart;
        data.recordWorldSetBlockCalls(editCalls);
        long elapsed = System.nanoTime() - tickStarted;
        if (devLogging && (editCalls > 0 || routeSolveStarted)) {
            LogGate.devDebug("Railway dynamic tick: elapsedMs={}, setBlockCalls={}, solvedRoute={}, pendingEdges={}",
                    elapsed / 1_000_000L, editCalls, routeSolveStarted, edges.size());
        }
        // Budgets are checked only between operations, so this warns when one in-flight operation
        // pushed edits past the budget or time past twice the budget.
        if (editCalls > worldEditBudget || elapsed > tickTimeBudget * 2L) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Railway dynamic tick exceeded a soft budget after an in-flight operation completed: elapsedMs={}/{}, setBlockCalls={}/{}",
                    elapsed / 1_000_000L, Config.MAX_GENERATION_MILLIS_PER_TICK.get(),
                    editCalls, worldEditBudget);
        }
    }

    /**
     * Resumable two-phase preflight. Phase one walks the plan's chunks nearest-first: chunks
     * already loaded are passed over freely, and missing ones are force-loaded only on every
     * CHUNK_LOAD_INTERVAL_TICKS-th call and within the chunk budget. Phase two advances an exact
     * clearance cursor bounded by configured centers and milliseconds per call. With interval 4,
     * forced loads happen on the 1st, 5th, 9th calls, since the test is (ticks - 1) % 4 == 0.
     * Returns complete only when both phases finish, together with the number of forced loads
     * made.
     */
    private static PreflightStep preflightIncrementally(
            ServerLevel level, RailwaySavedData data, RailEdge edge, int chunkLoadBudget
    ) {
        ChunkPreloadProgress progress = PRELOAD_PROGRESS.get(edge.id());
        // Progress is matched to the plan by object identity, so a re-solved edge starts over with
        // a fresh chunk list.
        if (progress == null || progress.plan() != edge.plan()) {
            progress = new ChunkPreloadProgress(edge.plan(), orderedPlanChunks(edge.plan()));
            PRELOAD_PROGRESS.put(edge.id(), progress);
            LogGate.devInfo(
                    "Railway edge {} incremental preflight started: {} unique chunk(s), maxForcedLoadsPerTick={}",
                    edge.id(), progress.chunks().length, Config.MAX_CHUNK_LOADS_PER_TICK.get());
        }
        progress.tick();
        int forcedThisTick = 0;
        while (progress.nextIndex() < progress.chunks().length) {
            long packed = progress.chunks()[progress.nextIndex()];
            int chunkX = chunkX(packed);
            int chunkZ = chunkZ(packed);
            if (level.hasChunk(chunkX, chunkZ)) {
                progress.advanceAlreadyLoaded();
                continue;
            }
            // Stopping at the first missing chunk keeps the nearest-first order: a later
            // already-loaded chunk is not passed over ahead of an earlier unloaded one.
            if ((progress.ticks() - 1) % Config.CHUNK_LOAD_INTERVAL_TICKS.get() != 0
                    || forcedThisTick >= chunkLoadBudget) {
                break;
            }
            long started = System.nanoTime();
            // Forces the chunk up to FULL status, creating it if needed; the elapsed time feeds
            // the slow-load warning and the cumulative load total.
            level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
            long elapsed = System.nanoTime() - started;
            progress.advanceForced(elapsed);
            forcedThisTick++;
            if (elapsed >= SLOW_CHUNK_LOAD_NANOS) {
                Automaticrailwaygeneration.LOGGER.warn(
                        "Railway edge {} slow FULL chunk load at {},{} took {} ms (preflight {}/{})",
                        edge.id(), chunkX, chunkZ, elapsed / 1_000_000L,
                        progress.nextIndex(), progress.chunks().length);
            }
        }
        if (progress.nextIndex() < progress.chunks().length) {
            if (progress.shouldLogProgress()) {
                LogGate.devInfo(
                        "Railway edge {} incremental preflight progress {}/{} chunks (forced={}, alreadyLoaded={}, loadTimeMs={})",
                        edge.id(), progress.nextIndex(), progress.chunks().length,
                        progress.forcedLoads(), progress.alreadyLoaded(), progress.loadNanos() / 1_000_000L);
            }
            return new PreflightStep(false, forcedThisTick);
        }
        // The ready message is logged once per progress object, even though this point is reached
        // on every call until the exact phase finishes.
        if (!progress.chunksReadyLogged) {
            progress.chunksReadyLogged = true;
            LogGate.devInfo(
                    "Railway edge {} incremental preflight chunks ready after {} tick(s): total={}, forced={}, alreadyLoaded={}, loadTimeMs={}",
                    edge.id(), progress.ticks(), progress.chunks().length, progress.forcedLoads(),
                    progress.alreadyLoaded(), progress.loadNanos() / 1_000_000L);
        }
        try {
            // The exact cursor is created only after every chunk is loaded and is then reused
            // across calls until it reports completion.
            if (progress.exactPreflight == null) {
                progress.exactPreflight = RailCorridorPreparer.beginPreflight(edge.plan());
                LogGate.devInfo(
                        "Railway edge {} resumable exact preflight started: centerBudget={}, timeBudgetMs={}",
                        edge.id(),
                        Config.MAX_PREFLIGHT_CENTERS_PER_TICK.get(),
                        Config.MAX_PREFLIGHT_MILLIS_PER_TICK.get());
            }
            RailCorridorPreparer.PreflightStep exact = RailCorridorPreparer.preflightStep(
                    level,
                    progress.exactPreflight,
                    Config.MAX_PREFLIGHT_CENTERS_PER_TICK.get(),
                    Config.MAX_PREFLIGHT_MILLIS_PER_TICK.get() * 1_000_000L);
            progress.exactNanos += exact.elapsedNanos();
            if (!exact.complete()) {
                if (progress.shouldLogExactProgress()) {
                    LogGate.devInfo(
                            "Railway edge {} exact preflight progress: checkedCenters={}, elapsedMs={}",
                            edge.id(), exact.checkedTotal(), progress.exactNanos / 1_000_000L);
                }
                return new PreflightStep(false, forcedThisTick);
            }
            // On success both the progress and the detour flag are cleared, so a later plan for
            // this edge gets its own reroute chance.
            PRELOAD_PROGRESS.remove(edge.id());
            PREFLIGHT_DETOUR_ATTEMPTED.remove(edge.id());
            LogGate.devInfo(
                    "Railway edge {} exact preflight completed: checkedCenters={}, elapsedMs={}",
                    edge.id(), exact.checkedTotal(), progress.exactNanos / 1_000_000L);
            data.recordPreflightCenters(exact.checkedTotal());
            return new PreflightStep(true, forcedThisTick);
        } catch (IllegalArgumentException obstacle) {
            PRELOAD_PROGRESS.remove(edge.id());
            // Set.add returns false when the id is already present, meaning this edge already
            // rerouted once; the obstacle then reaches tick's IllegalArgumentException handler.
            if (!PREFLIGHT_DETOUR_ATTEMPTED.add(edge.id())) throw obstacle;
            Automaticrailwaygeneration.LOGGER.warn(
                    "Railway edge {} first incremental route failed exact preflight; rerouting on the next budgeted pass: {}",
                    edge.id(), obstacle.getMessage());
            // The first obstacle discards the plan and solves again right away; the new plan
            // object makes the next call rebuild the preload progress, and a solve failure here
            // propagates to tick with the flag still set.
            edge.replanPreservingAttempts();
            solve(level, data, edge);
            data.changed();
            return new PreflightStep(false, forcedThisTick);
        }
    }

    /**
     * Each endpoint anchor of kind STATION has its far through-exit activated; non-station or
     * missing anchors are skipped.
     */
    private static void activateConnectedStationExits(
            ServerLevel level, RailwaySavedData data, RailEdge completedEdge) {
        data.anchor(completedEdge.from())
                .filter(anchor -> anchor.kind() == AnchorKind.STATION)
                .ifPresent(anchor -> StationPlacer.activateFarThroughExit(
                        level, data, anchor.id()));
        data.anchor(completedEdge.to())
                .filter(anchor -> anchor.kind() == AnchorKind.STATION)
                .ifPresent(anchor -> StationPlacer.activateFarThroughExit(
                        level, data, anchor.id()));
    }

    /**
     * Collects the unique chunks covering each run's bounding box and a box around each curve
     * center, both widened by the corridor half-width plus one. They are sorted by Chebyshev chunk
     * distance from the first piece's chunk, with ties broken by X then Z so the order is
     * deterministic. For example, a run from (0,0) to (40,40) with radius 3 spans blocks -3..43,
     * which is chunks -1..2 on each axis, or 16 chunks. With the start in chunk (0,0), chunk (1,1)
     * at distance 1 sorts before (2,-1) at distance 2.
     */
    private static long[] orderedPlanChunks(RailPlan plan) {
        int radius = Config.CORRIDOR_HALF_WIDTH.get() + 1;
        LongSet chunks = new LongOpenHashSet();
        for (TrackRun run : plan.runs()) {
            collectChunks(chunks,
                    Math.min(run.start().getX(), run.end().getX()) - radius,
                    Math.max(run.start().getX(), run.end().getX()) + radius,
                    Math.min(run.start().getZ(), run.end().getZ()) - radius,
                    Math.max(run.start().getZ(), run.end().getZ()) + radius);
        }
        for (CurveBlueprint curve : plan.curves()) {
            for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
                collectChunksAround(chunks, center, radius);
            }
        }
        long[] ordered = chunks.toLongArray();
        // A plan with no pieces measures distance from the world origin's chunk instead.
        BlockPos start = plan.pieceCount() == 0 ? BlockPos.ZERO : plan.pieceAt(0).pos();
        int startChunkX = start.getX() >> 4;
        int startChunkZ = start.getZ() >> 4;
        LongArrays.quickSort(ordered, (first, second) -> {
            int firstDistance = Math.max(Math.abs(chunkX(first) - startChunkX),
                    Math.abs(chunkZ(first) - startChunkZ));
            int secondDistance = Math.max(Math.abs(chunkX(second) - startChunkX),
                    Math.abs(chunkZ(second) - startChunkZ));
            if (firstDistance != secondDistance) return Integer.compare(firstDistance, secondDistance);
            int x = Integer.compare(chunkX(first), chunkX(second));
            return x != 0 ? x : Integer.compare(chunkZ(first), chunkZ(second));
        });
        return ordered;
    }

    /**
     * Drops every per-edge resume point and the detour flag; used when an edge fails in tick, so
     * preflight and verification restart from scratch after the retry.
     */
    private static void clearPreflightProgress(UUID edgeId) {
        PRELOAD_PROGRESS.remove(edgeId);
        GRAPH_PROGRESS.remove(edgeId);
        PREFLIGHT_DETOUR_ATTEMPTED.remove(edgeId);
    }

    /**
     * Resolves both anchors, builds a village-zone index from all anchors, and runs the
     * conservative solver. The result is handed to edge.solved before the self-intersection,
     * corridor-reuse and shared-endpoint checks run, so a validation failure leaves the new plan
     * on the edge and throws to the caller. Missing anchors and validation failures surface as
     * IllegalArgumentException, which callers treat as persistent planning failures.
     */
    private static void solve(ServerLevel level, RailwaySavedData data, RailEdge edge) {
        long started = System.nanoTime();
        RailAnchor from = data.anchor(edge.from())
            .orElseThrow(() -> new IllegalArgumentException("missing from anchor"));
        RailAnchor to = data.anchor(edge.to())
            .orElseThrow(() -> new IllegalArgumentException("missing to anchor"));
        long indexStarted = System.nanoTime();
        // The index is rebuilt on every solve, and its build time is reported separately in the
        // failure log.
        VillageZoneIndex villageZones = VillageZoneIndex.build(level, data.anchors());
        long indexNanos = System.nanoTime() - indexStarted;
        try {
            edge.solved(ConservativeTrackSolver.solve(
                    level, from, to, villageZones, data));
        } catch (RuntimeException failure) {
            Automaticrailwaygeneration.LOGGER.warn(
                "Railway edge {} solve failed after {} ms (structureIndexMs={}): {}",
                edge.id(), (System.nanoTime() - started) / 1_000_000L, indexNanos / 1_000_000L,
                failure.getMessage());
            throw failure;
        } finally {
            ConservativeTrackSolver.SolveMetrics metrics =
                    ConservativeTrackSolver.consumeLastSolveMetrics();
            data.recordAstarNodes(metrics.visitedNodes());
            data.recordRouteSnapshotSamples(metrics.heightSamples());
            data.recordStructureProbes(metrics.structureProbes());
        }
        validatePlan(edge);
        validateCorridorReuse(data, edge);
        validateSharedEndpointBindings(data, edge);
        recordPlanMetrics(data, edge.plan());
        data.changed();
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (TrackPiece piece : edge.plan().iteratePieces()) {
            int y = piece.pos().getY();
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // An empty plan would leave the extremes at Integer.MAX_VALUE and MIN_VALUE, so the log
        // reports 0..0 instead.
        if (edge.plan().pieceCount() == 0) {
            minY = 0;
            maxY = 0;
        }
        LogGate.devInfo(
            "Solved railway edge {} in {} ms into {} theoretical blocks, {} compressed runs and {} Create curves, y={}..{} (from {}, to {})",
            edge.id(),
            (System.nanoTime() - started) / 1_000_000L,
            edge.plan().pieceCount(),
            edge.plan().segmentCount(),
            edge.plan().curves().size(),
            minY,
            maxY,
            from.pos().toShortString(),
            to.pos().toShortString()
        );
    }

    /**
     * Blocking counterpart of the incremental preflight: loads every plan chunk at once and runs
     * the full exact preflight. On an obstacle it replans and re-solves with those chunks now
     * loaded, then loads and checks the new route once more. A second obstacle, or a solve
     * failure, propagates to materializeEdgeBlocking's handler.
     */
    private static void preflightWithLoadedDetour(
            ServerLevel level, RailwaySavedData data, RailEdge edge
    ) {
        if (InitialGenerationStatus.active()) {
            InitialGenerationStatus.detailKey(
                    "gui.automaticrailwaygeneration.initial_generation.detail.preloading_chunks",
                    shortId(edge)
            );
        }
        preloadPlanChunks(level, edge);
        try {
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.detailKey(
                        "gui.automaticrailwaygeneration.initial_generation.detail.checking_clearance",
                        shortId(edge)
                );
            }
            data.recordPreflightCenters(RailCorridorPreparer.preflight(level, edge.plan()));
        } catch (IllegalArgumentException obstacle) {
            Automaticrailwaygeneration.LOGGER.warn(
                "Railway edge {} first route failed exact preflight; retrying with loaded structure data: {}",
                edge.id(), obstacle.getMessage()
            );
            edge.replanPreservingAttempts();
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.phase(
                        InitialGenerationStatus.Phase.ROUTING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.rerouting_edge",
                        shortId(edge)
                );
            }
            solve(level, data, edge);
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.phase(
                        InitialGenerationStatus.Phase.LOADING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.reloading_chunks",
                        shortId(edge)
                );
            }
            preloadPlanChunks(level, edge);
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.detailKey(
                        "gui.automaticrailwaygeneration.initial_generation.detail.rechecking_clearance",
                        shortId(edge)
                );
            }
            data.recordPreflightCenters(RailCorridorPreparer.preflight(level, edge.plan()));
        }
    }

    /**
     * Blocking preload of the whole plan; see the RailPlan overload.
     */
    private static void preloadPlanChunks(ServerLevel level, RailEdge edge) {
        preloadPlanChunks(level, edge.plan());
    }

    /**
     * Same chunk coverage as orderedPlanChunks but unsorted, all loaded in this call. The touched
     * count includes overlaps between boxes, which feeds the duplicate-savings log.
     */
    private static void preloadPlanChunks(ServerLevel level, RailPlan plan) {
        int radius = Config.CORRIDOR_HALF_WIDTH.get() + 1;
        LongSet chunks = new LongOpenHashSet();
        long touched = 0;
        for (TrackRun run : plan.runs()) {
            touched += collectChunks(chunks,
                    Math.min(run.start().getX(), run.end().getX()) - radius,
                    Math.max(run.start().getX(), run.end().getX()) + radius,
                    Math.min(run.start().getZ(), run.end().getZ()) - radius,
                    Math.max(run.start().getZ(), run.end().getZ()) + radius);
        }
        for (CurveBlueprint curve : plan.curves()) {
            for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
                touched += collectChunksAround(chunks, center, radius);
            }
        }
        loadChunks(level, chunks);
        logChunkSavings("plan", touched, chunks.size());
    }

    /**
     * Loads the chunks around every center of one curve before it is prepared and connected, so
     * curve corridor work does not hit unloaded chunks.
     */
    private static void preloadCurveChunks(ServerLevel level, CurveBlueprint curve) {
        int radius = Config.CORRIDOR_HALF_WIDTH.get() + 1;
        LongSet chunks = new LongOpenHashSet();
        long touched = 0;
        for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
            touched += collectChunksAround(chunks, center, radius);
        }
        loadChunks(level, chunks);
        logChunkSavings("curve", touched, chunks.size());
    }

    /**
     * Requests each chunk around the center at most once per tick; alreadyLoaded is the tick-wide
     * set, and a chunk already in it is skipped.
     */
    private static void loadAround(
            ServerLevel level, BlockPos center, int radius, LongSet alreadyLoaded) {
        LongSet chunks = new LongOpenHashSet();
        collectChunksAround(chunks, center, radius);
        for (LongIterator iterator = chunks.iterator(); iterator.hasNext(); ) {
            long packed = iterator.nextLong();
            if (!alreadyLoaded.add(packed)) continue;
            level.getChunk(chunkX(packed), chunkZ(packed));
        }
    }

    /**
     * Square block box of side 2 * radius + 1 around the center, converted to chunks by
     * collectChunks.
     */
    private static long collectChunksAround(LongSet chunks, BlockPos center, int radius) {
        return collectChunks(chunks,
                center.getX() - radius,
                center.getX() + radius,
                center.getZ() - radius,
                center.getZ() + radius);
    }

    /**
     * Adds every chunk overlapping the inclusive block box and returns how many chunk cells the
     * box covered, counting chunks already in the set. floorDiv keeps negative coordinates in the
     * right chunk: block -1 maps to chunk -1, where plain division would give 0.
     */
    private static long collectChunks(
            LongSet chunks, int minX, int maxX, int minZ, int maxZ
    ) {
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        long touched = 0;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                chunks.add(packChunk(cx, cz));
                touched++;
            }
        }
        return touched;
    }

    /**
     * Loads each chunk to FULL status synchronously, updating the bootstrap progress on the first,
     * every 32nd and the last chunk.
     */
    private static void loadChunks(ServerLevel level, LongSet chunks) {
        int total = chunks.size();
        int loaded = 0;
        for (LongIterator iterator = chunks.iterator(); iterator.hasNext(); ) {
            long packed = iterator.nextLong();
            loaded++;
            if (InitialGenerationStatus.active()
                    && (loaded == 1 || loaded % 32 == 0 || loaded == total)) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOADING);
                InitialGenerationStatus.progress(
                        loaded,
                        total,
                        "gui.automaticrailwaygeneration.initial_generation.detail"
                                + ".route_chunks",
                        loaded,
                        total,
                        chunkX(packed),
                        chunkZ(packed)
                );
            }
            level.getChunkSource().getChunk(
                chunkX(packed), chunkZ(packed), ChunkStatus.FULL, true);
            // Done after each load so a long run of synchronous loads does not leave the server
            // behind its tick schedule.
            resetServerTickClock(level.getServer());
        }
    }

    /**
     * Moves the server's next-tick deadline to the current time through the mixin accessor, so
     * time spent loading chunks is not treated as tick lag.
     */
    private static void resetServerTickClock(MinecraftServer server) {
        ((MinecraftServerAccessor) server).automaticrailwaygeneration$setNextTickTimeNanos(
                Util.getNanos());
    }

    /**
     * Percentage of box-chunk visits that were duplicates; for example, touched 40 and unique 25
     * gives 37.5%. Zero touched reports 0.0 rather than dividing by zero.
     */
    private static void logChunkSavings(String source, long touched, int unique) {
        double saved = touched == 0 ? 0.0 : 100.0 * (touched - unique) / touched;
        LogGate.devInfo(
                "Railway {} chunk preload: touched={}, unique={}, duplicateSavings={}%",
                source, touched, unique, String.format(Locale.ROOT, "%.1f", saved));
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32 bits; masking Z stops a negative value
     * from sign-extending over X. For example, x=1, z=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long packChunk(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int chunkX(long packed) {
        // Arithmetic shift restores a negative X; for example, 0xFFFFFFFF00000000 becomes -1.
        return (int) (packed >> 32);
    }

    private static int chunkZ(long packed) {
        // Truncating to int keeps only the low 32 bits, which restores Z with its sign.
        return (int) packed;
    }

    /**
     * Blocking curve finalization resuming at nextCurve, with bootstrap progress counting pieces
     * plus curves, followed by the strict graph check.
     */
    private static void finalizeGraph(ServerLevel level, RailEdge edge) {
        while (edge.nextCurve() < edge.plan().curves().size()) {
            CurveBlueprint curve = edge.plan().curves().get(edge.nextCurve());
            finalizeCurve(level, curve);
            edge.advanceCurve();
            InitialGenerationStatus.progress(
                    edge.plan().pieceCount() + edge.nextCurve(),
                    edge.plan().pieceCount() + edge.plan().curves().size(),
                    "gui.automaticrailwaygeneration.initial_generation.detail.create_curves",
                    edge.nextCurve(),
                    edge.plan().curves().size(),
                    curve.first().toShortString()
            );
        }
        completeGraph(level, edge);
    }

    /**
     * Clears and founds the curve's corridor before asking Create to connect the curve, so the
     * curve is not built into obstructing terrain.
     */
    private static void finalizeCurve(ServerLevel level, CurveBlueprint curve) {
        RailCorridorPreparer.Result prepared = RailCorridorPreparer.prepareCurve(level, curve);
        LogGate.devInfo(
            "Prepared curve corridor {} -> {}: cleared={}, foundation={}, trees={}, protected={}",
            curve.first().toShortString(),
            curve.second().toShortString(),
            prepared.clearedBlocks(),
            prepared.foundationBlocks(),
            prepared.removedTrees(),
            prepared.protectedBlocks()
        );
        CreateTrackCompat.connectCurve(level, curve);
    }

    /**
     * Strict blocking verification: every straight neighbour pair must be directly connected, the
     * graph is propagated from each distinct boundary point, and the first and last pieces must
     * end up in one Create graph. Unlike the incremental variant, an unshared graph always throws.
     */
    private static void completeGraph(ServerLevel level, RailEdge edge) {
        validateLinearAdjacency(level, edge);
        propagatePlanBoundaries(level, edge.plan());
        BlockPos firstPos = edge.plan().firstPiece().pos();
        BlockPos lastPos = edge.plan().lastPiece().pos();
        if (!CreateTrackCompat.shareCreateGraph(level, firstPos, lastPos)) {
            throw new IllegalStateException(
                "generated endpoints do not share one Create track graph: "
                    + firstPos.toShortString() + " -> " + lastPos.toShortString());
        }
        LogGate.devInfo(
            "Verified railway edge {} endpoints share one live Create track graph: {} -> {}",
            edge.id(), firstPos.toShortString(), lastPos.toShortString());
    }

    /**
     * States meaning the edge still needs a route solve.
     */
    private static boolean isRouteDraft(RailEdge edge) {
        return edge.state() == EdgeState.ROUTE_DRAFTED
            || edge.state() == EdgeState.PLANNED
            || edge.state() == EdgeState.STATION_PLACED
            || edge.state() == EdgeState.DISCOVERED
            || edge.state() == EdgeState.STATION_PLANNED;
    }

    /**
     * The two states meaning a route exists but preflight has not yet confirmed it.
     */
    private static boolean isRouteSolved(RailEdge edge) {
        return edge.state() == EdgeState.ROUTE_SOLVED
            || edge.state() == EdgeState.SOLVED;
    }

    /**
     * Rejects a plan whose pieces repeat a position, whose curve endpoints are not real pieces, or
     * whose rasterised curve path lands on one of its own real pieces other than that curve's two
     * endpoints. Each failure throws IllegalArgumentException, so it is handled as a persistent
     * planning failure.
     */
    static void validatePlan(RailEdge edge) {
        RailPlan plan = edge.plan();
        LongSet seen = new LongOpenHashSet(plan.pieceCount());
        for (TrackPiece piece : plan.iteratePieces()) {
            if (!seen.add(piece.pos().asLong())) {
                throw new IllegalArgumentException(
                    "route self-intersects at " + piece.pos().toShortString()
                );
            }
        }
        for (CurveBlueprint curve : plan.curves()) {
            if (!seen.contains(curve.first().asLong())
                    || !seen.contains(curve.second().asLong())) {
                throw new IllegalArgumentException(
                    "curve endpoint is missing a real track block: "
                        + curve.first().toShortString()
                        + " -> "
                        + curve.second().toShortString()
                );
            }
            BezierConnection connection = CreateTrackCompat.buildConnection(curve);
            connection.getSegmentCount();
            // rasterise keys are horizontal offsets paired with a fractional height. Each point is
            // floored, shifted by the connection's first position and raised one block to give the
            // block it would occupy.
            for (Map.Entry<Pair<Integer, Integer>, Double> entry :
                    connection.rasterise().entrySet()) {
                BlockPos fakeTrack = new BlockPos(
                        entry.getKey().getFirst(),
                        Mth.floor(entry.getValue()),
                        entry.getKey().getSecond())
                    .offset(connection.bePositions.getFirst())
                    .above();
                if (!fakeTrack.equals(curve.first()) && !fakeTrack.equals(curve.second())
                        && seen.contains(fakeTrack.asLong())) {
                    throw new IllegalArgumentException(
                        "route curve fake track intersects its own real track at "
                            + fakeTrack.toShortString()
                            + " for "
                            + curve.first().toShortString()
                            + " -> "
                            + curve.second().toShortString()
                    );
                }
            }
        }
        LogGate.devInfo(
            "Validated railway route {} hash={} chunkSpan=X[{}..{}] Z[{}..{}]",
            plan.routeId(), Long.toUnsignedString(plan.validationHash()),
            plan.minChunkX(), plan.maxChunkX(), plan.minChunkZ(), plan.maxChunkZ());
    }

    /**
     * Plans are checked against the corridor index of existing routes; a positive count only means
     * blocks of exact existing center-line that can be reused physically, while any rejection
     * comes from the index's own validate call.
     */
    static void validateCorridorReuse(RailwaySavedData data, RailEdge candidate) {
        RailPlan plan = candidate.plan();
        if (plan == null) return;
        int exactReuseBlocks = RailCorridorIndex.from(data).validate(candidate);
        if (exactReuseBlocks > 0) {
            LogGate.devInfo(
                    "Railway edge {} recognized {} block(s) of exact existing center-line for physical track reuse",
                    candidate.id(), exactReuseBlocks);
        }
    }

    /**
     * Propagates the Create graph once per distinct boundary point (first and last piece, run
     * ends, curve ends) and records how many distinct points were used.
     */
    private static void propagatePlanBoundaries(ServerLevel level, RailPlan plan) {
        LongSet propagated = new LongOpenHashSet();
        propagateOnce(level, propagated, plan.firstPiece().pos());
        propagateOnce(level, propagated, plan.lastPiece().pos());
        for (TrackRun run : plan.runs()) {
            propagateOnce(level, propagated, run.start());
            propagateOnce(level, propagated, run.end());
        }
        for (CurveBlueprint curve : plan.curves()) {
            propagateOnce(level, propagated, curve.first());
            propagateOnce(level, propagated, curve.second());
        }
        LogGate.devInfo("Propagated Create graph from {} railway boundary point(s) for route {}",
            propagated.size(), plan.routeId());
        RailwaySavedData.get(level).recordCreatePropagations(propagated.size());
    }

    /**
     * The set makes a position shared by several boundaries propagate only once.
     */
    private static void propagateOnce(ServerLevel level, LongSet propagated, BlockPos pos) {
        if (propagated.add(pos.asLong())) {
            CreateTrackCompat.propagate(level, pos);
        }
    }

    /**
     * After an edge completes, links its non-station endpoints (an endpoint with no anchor counts
     * as non-station) to nearby track not yet in the same Create graph. A disconnected track
     * within 8 blocks (squared distance 64) is merged directly. Otherwise the nearest one within
     * 64 blocks gets a TRACK_CONNECTION anchor, and the planner queues an edge to it unless the
     * anchor is already on the network. The search uses the start endpoint first and tries the end
     * only if nothing was found.
     */
    private static void tryConnectNearbyTrack(
            ServerLevel level, RailwaySavedData data, RailEdge completed) {
        boolean scanStart = data.anchor(completed.from())
                .map(anchor -> anchor.kind() != AnchorKind.STATION)
                .orElse(true);
        boolean scanEnd = data.anchor(completed.to())
                .map(anchor -> anchor.kind() != AnchorKind.STATION)
                .orElse(true);
        if (!scanStart && !scanEnd) {
            LogGate.devInfo(
                    "Skipped generic nearby-track scan at both station endpoints of edge {}",
                    completed.id());
            return;
        }
        BlockPos start = completed.plan().firstPiece().pos();
        BlockPos end = completed.plan().lastPiece().pos();
        // Pieces already placed by any edge near either endpoint are excluded, so an endpoint does
        // not latch onto generated track that simply has not propagated yet.
        LongSet generatedTracks = committedTrackPositionsNear(
                data, start, end, NEARBY_TRACK_SCAN_RADIUS);
        if (scanStart && tryMergeNearbyEndpoint(level, start, generatedTracks)) return;
        if (scanEnd && tryMergeNearbyEndpoint(level, end, generatedTracks)) return;

        BlockPos candidate = scanStart
                ? findNearbyDisconnectedTrack(level, start, generatedTracks)
                : null;
        if (candidate == null && scanEnd) {
            candidate = findNearbyDisconnectedTrack(level, end, generatedTracks);
        }
        if (candidate == null) return;
        // With both ends scanned, the candidate is tied to the closer endpoint.
        BlockPos endpoint = !scanStart ? end
                : !scanEnd ? start
                : candidate.distSqr(start) <= candidate.distSqr(end)
                ? start
                : end;
        // A candidate within 8 blocks here is one the direct merge above already tried and failed
        // to join, so no edge is queued for it.
        if (candidate.distSqr(endpoint) <= 64.0) {
            return;
        }

        RailAnchor anchor = data.addAnchor(
            RailAnchor.create(AnchorKind.TRACK_CONNECTION, candidate));
        if (data.isAnchorOnNetwork(anchor.id())) return;
        BlockPos found = candidate;
        RailNetworkPlanner.connectToNetwork(data, anchor)
            .ifPresent(edge -> LogGate.devInfo(
                "Railway endpoint found disconnected Create track within {} blocks at {}; queued edge {}",
                NEARBY_TRACK_SCAN_RADIUS,
                found.toShortString(),
                edge.id()
            ));
    }

    /**
     * Packed positions of placed pieces inside either scan box: every piece of a DONE edge, and
     * the first nextPiece pieces of any other edge that has a plan, including failed ones. Plans
     * whose chunk bounding box cannot reach either center are skipped without iterating their
     * pieces.
     */
    static LongSet committedTrackPositionsNear(
            RailwaySavedData data, BlockPos firstCenter, BlockPos secondCenter, int radius) {
        LongSet positions = new LongOpenHashSet();
        for (RailEdge edge : data.edges()) {
            RailPlan plan = edge.plan();
            if (plan == null || !planMayReach(plan, firstCenter, secondCenter, radius)) continue;
            int committed = edge.state() == EdgeState.DONE
                    ? plan.pieceCount()
                    : Math.min(edge.nextPiece(), plan.pieceCount());
            for (int i = 0; i < committed; i++) {
                BlockPos pos = plan.pieceAt(i).pos();
                if (withinTrackScanBox(pos, firstCenter, radius)
                        || withinTrackScanBox(pos, secondCenter, radius)) {
                    positions.add(pos.asLong());
                }
            }
        }
        return positions;
    }

    /**
     * Expands the plan's chunk bounds to block bounds; for example, chunks 0..2 cover blocks
     * 0..47, since (2 + 1) * 16 - 1 = 47.
     */
    private static boolean planMayReach(
            RailPlan plan, BlockPos firstCenter, BlockPos secondCenter, int radius) {
        int minX = plan.minChunkX() << 4;
        int maxX = ((plan.maxChunkX() + 1) << 4) - 1;
        int minZ = plan.minChunkZ() << 4;
        int maxZ = ((plan.maxChunkZ() + 1) << 4) - 1;
        return boxMayReach(minX, maxX, minZ, maxZ, firstCenter, radius)
                || boxMayReach(minX, maxX, minZ, maxZ, secondCenter, radius);
    }

    /**
     * Horizontal overlap test between the block box and the square of side 2 * radius + 1 around
     * the center; Y is ignored.
     */
    private static boolean boxMayReach(
            int minX, int maxX, int minZ, int maxZ, BlockPos center, int radius) {
        return maxX >= center.getX() - radius
                && minX <= center.getX() + radius
                && maxZ >= center.getZ() - radius
                && minZ <= center.getZ() + radius;
    }

    /**
     * Square horizontal box, not the circle used by findNearbyDisconnectedTrack, plus the ±16
     * vertical band; with radius 0 it matches only the center's column.
     */
    private static boolean withinTrackScanBox(BlockPos pos, BlockPos center, int radius) {
        return Math.abs(pos.getX() - center.getX()) <= radius
                && Math.abs(pos.getZ() - center.getZ()) <= radius
                && Math.abs(pos.getY() - center.getY()) <= NEARBY_TRACK_VERTICAL_RADIUS;
    }

    /**
     * Identifies a disconnected-route repair whose endpoint is already a
     * committed ARG-generated piece. Such a failure is obsolete and must not
     * retain a growth frontier.
     */
    static boolean isRedundantGeneratedTrackRepair(RailwaySavedData data, RailEdge edge) {
        // Only a retryable edge that never got a plan and placed nothing qualifies, and both of
        // its anchors must be TRACK_CONNECTION anchors.
        if (edge.state() != EdgeState.FAILED_RETRYABLE
                || edge.plan() != null
                || edge.nextPiece() != 0) {
            return false;
        }
        RailAnchor first = data.anchor(edge.from()).orElse(null);
        RailAnchor second = data.anchor(edge.to()).orElse(null);
        if (first == null || second == null
                || first.kind() != AnchorKind.TRACK_CONNECTION
                || second.kind() != AnchorKind.TRACK_CONNECTION) {
            return false;
        }
        // Radius 0 limits collection to pieces in each anchor's own column, which is enough for
        // the exact-position check below.
        LongSet committed = committedTrackPositionsNear(data, first.pos(), second.pos(), 0);
        return isIsolatedAnchorOnCommittedTrack(data, first, committed)
                || isIsolatedAnchorOnCommittedTrack(data, second, committed);
    }

    private static boolean isIsolatedAnchorOnCommittedTrack(
            RailwaySavedData data,
            RailAnchor anchor,
            LongSet committed
    ) {
        return !data.isAnchorConnected(anchor.id()) && committed.contains(anchor.pos().asLong());
    }

    /**
     * Chunk bounding-box area computed in long; for example, X chunks -2..1 and Z chunks 0..2 give
     * 4 * 3 = 12.
     */
    private static void recordPlanMetrics(RailwaySavedData data, RailPlan plan) {
        long chunkSpan = (long) plan.maxChunkX() - plan.minChunkX() + 1L;
        chunkSpan *= (long) plan.maxChunkZ() - plan.minChunkZ() + 1L;
        LogGate.devInfo("Route {} spans {} bounding-box chunk(s); {}",
                plan.routeId(), chunkSpan, data.performanceSummary());
    }

    /**
     * Refreshes both graphs and succeeds if they already match; otherwise it asks Create to
     * connect the two tracks directly, propagates again and rechecks. A candidate farther than 8
     * blocks, or a propagation that throws, yields false without any further change.
     */
    private static boolean tryMergeNearbyEndpoint(
            ServerLevel level, BlockPos endpoint, LongSet ownTracks) {
        BlockPos candidate = findNearbyDisconnectedTrack(level, endpoint, ownTracks);
        if (candidate == null) return false;
        if (candidate.distSqr(endpoint) > 64.0) {
            return false;
        }
        try {
            CreateTrackCompat.propagate(level, endpoint);
            CreateTrackCompat.propagate(level, candidate);
        } catch (RuntimeException ignored) {
            return false;
        }
        if (CreateTrackCompat.shareCreateGraph(level, endpoint, candidate)) return true;
        if (!CreateTrackCompat.directlyConnect(level, endpoint, candidate)) return false;
        CreateTrackCompat.propagate(level, endpoint);
        return CreateTrackCompat.shareCreateGraph(level, endpoint, candidate);
    }

    /**
     * A planned position counts as already built only when it holds a Create track with shape and
     * block-entity properties, the existing shape supports the planned one and is not a junction,
     * a curve endpoint already has its block entity, and the block sits in the same Create graph
     * as the plan's first piece.
     */
    private static boolean reuseExistingTrack(
            ServerLevel level,
            RailEdge edge,
            TrackPiece piece
    ) {
        BlockPos pos = piece.pos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ITrackBlock)
                || !state.hasProperty(TrackBlock.SHAPE)
                || !state.hasProperty(TrackBlock.HAS_BE)) {
            return false;
        }
        TrackShape existingShape = state.getValue(TrackBlock.SHAPE);
        if (!CreateTrackCompat.shapeSupports(existingShape, piece.shape())) return false;
        if (existingShape.isJunction()) {
            // Existing junctions are never reused as planned track.
            return false;
        }
        if (piece.curveEndpoint() && !state.getValue(TrackBlock.HAS_BE)) return false;
        BlockPos firstPos = edge.plan().firstPiece().pos();
        return CreateTrackCompat.shareCreateGraph(level, pos, firstPos);
    }

    /**
     * Applies only after every piece is placed, and only to the two graph-validation messages; for
     * these, re-walking the pieces can repair the damage without a new route.
     */
    private static boolean shouldRebuildBlocks(RailEdge edge, RuntimeException failure) {
        if (edge.plan() == null || edge.nextPiece() < edge.plan().pieceCount()) return false;
        String message = failure.getMessage();
        return message != null && (
                message.contains("Create track adjacency breaks")
                        || message.contains("missing TrackBlockEntity at curve endpoint"));
    }

    /**
     * Schedules the next attempt: persistent failures use a backoff based on attempts() + 1, the
     * attempt being scheduled, and other failures use the fixed delay. Only persistent failures
     * can turn fatal, once the attempt count after retry reaches the limit, which is 2 for
     * endpoint height delta errors and MAX_PERSISTENT_RETRIES otherwise.
     */
    private static void retryMaterialization(
            RailEdge edge,
            long gameTime,
            String error,
            boolean persistentFailure
    ) {
        long delay = persistentFailure
                ? persistentRetryDelay(edge.attempts() + 1)
                : Config.RETRY_DELAY_TICKS.get();
        edge.retry(error, gameTime + delay);
        int retryLimit = error != null && error.contains("endpoint height delta")
            ? 2
            : MAX_PERSISTENT_RETRIES;
        if (persistentFailure && edge.attempts() >= retryLimit) {
            edge.fatal(error);
        }
    }

    /**
     * Doubles the configured delay per attempt, capped at 32 times the base; with a base of 100
     * ticks, attempts 1, 2 and 3 wait 100, 200 and 400, and attempt 6 onward waits 3200.
     */
    private static long persistentRetryDelay(int upcomingAttempt) {
        long base = Config.RETRY_DELAY_TICKS.get();
        int exponent = Math.min(Math.max(0, upcomingAttempt - 1), 5);
        return base * (1L << exponent);
    }

    /**
     * Any IllegalArgumentException is persistent; other exceptions count only when their message
     * names a structure clash, a self-intersection, a placement refusal or a refused block-entity
     * replacement.
     */
    private static boolean isPersistentPlanningFailure(RuntimeException failure) {
        if (failure instanceof IllegalArgumentException) return true;
        String message = failure.getMessage();
        return message != null && (
                message.contains("railway deck intersects generated structure")
                        || message.contains("route self-intersects")
                        || message.contains("Create track placement rejects")
                        || message.contains("refusing to replace block entity")
        );
    }

    /**
     * Verifies the physical Create connectivity in bounded steps, so the block
     * checks and graph propagations stay within a per-tick budget.
     */
    private static boolean completeGraphIncrementally(ServerLevel level, RailEdge edge) {
        // Progress is matched to the plan by identity, so the check below restarts verification
        // when the edge was re-solved after the entry was created.
        GraphCompletionProgress progress = GRAPH_PROGRESS.computeIfAbsent(
                edge.id(),
                ignored -> new GraphCompletionProgress(edge.plan())
        );
        if (progress.plan != edge.plan()) {
            progress = new GraphCompletionProgress(edge.plan());
            GRAPH_PROGRESS.put(edge.id(), progress);
        }

        // At least 16 adjacency checks per call, scaling with the block budget; for example, 32
        // blocks per tick allows 256 checks.
        int adjacencyBudget = Math.max(16, Config.MAX_BLOCKS_PER_TICK.get() * 8);
        int checked = 0;
        List<TrackPiece> pieces = edge.plan().pieceView();
        // For an empty or single-piece plan the bound is -1 or 0, so no adjacency is checked.
        while (progress.nextAdjacency < pieces.size() - 1 && checked < adjacencyBudget) {
            int index = progress.nextAdjacency++;
            checked++;
            TrackPiece first = pieces.get(index);
            TrackPiece second = pieces.get(index + 1);
            // A pair joined by a curve, in the same order as the blueprint, is left to Create's
            // curve connection and is not checked as a straight neighbour.
            if (progress.curveGaps.contains(new DirectedSegment(first.pos(), second.pos()))) {
                continue;
            }
            int dx = Math.abs(first.pos().getX() - second.pos().getX());
            int dz = Math.abs(first.pos().getZ() - second.pos().getZ());
            // Only pairs at most one block apart on both horizontal axes must be directly
            // connected; pieces farther apart are not checked.
            if (dx <= 1 && dz <= 1
                    && !CreateTrackCompat.directlyConnect(
                    level, first.pos(), second.pos())) {
                throw new IllegalStateException(
                    "Create track adjacency breaks at piece " + index + ": "
                        + first.pos().toShortString() + " " + first.shape()
                        + " -> " + second.pos().toShortString() + " " + second.shape()
                        + "; first=" + CreateTrackCompat.describeTrackEnds(level, first.pos())
                        + "; second=" + CreateTrackCompat.describeTrackEnds(level, second.pos()));
            }
        }
        // Returning false keeps nextAdjacency so the next tick continues the scan.
        if (progress.nextAdjacency < pieces.size() - 1) return false;

        int propagationBudget = Config.MAX_CREATE_PROPAGATIONS_PER_TICK.get();
        for (int propagated = 0;
             progress.nextBoundary < progress.boundaries.size()
                     && propagated < propagationBudget;
             propagated++) {
            CreateTrackCompat.propagate(level, progress.boundaries.get(progress.nextBoundary++));
        }
        // Boundary propagation also resumes at nextBoundary on later ticks.
        if (progress.nextBoundary < progress.boundaries.size()) return false;

        BlockPos firstPos = edge.plan().firstPiece().pos();
        BlockPos lastPos = edge.plan().lastPiece().pos();
        boolean sharedGraph = CreateTrackCompat.shareCreateGraph(level, firstPos, lastPos);
        boolean firstRegistered = CreateTrackCompat.isRegisteredInCreateGraph(level, firstPos);
        boolean lastRegistered = CreateTrackCompat.isRegisteredInCreateGraph(level, lastPos);
        // Fails only when the endpoints share no graph and neither endpoint is registered in a
        // Create graph at all.
        if (!sharedGraph && !firstRegistered && !lastRegistered) {
            throw new IllegalStateException(
                "generated endpoints do not share one Create track graph: "
                    + firstPos.toShortString() + " -> " + lastPos.toShortString());
        }
        if (!sharedGraph) {
            // At least one endpoint is registered and the adjacency scan above
            // covered every piece, so the route is accepted.
            LogGate.devInfo(
                    "Railway edge {} has an interior logical endpoint (firstRegistered={}, lastRegistered={}); accepted after full physical adjacency and graph propagation verification",
                    edge.id(), firstRegistered, lastRegistered);
        }
        GRAPH_PROGRESS.remove(edge.id());
        // Records the full boundary count once, at completion, rather than per tick.
        RailwaySavedData.get(level).recordCreatePropagations(progress.boundaries.size());
        LogGate.devInfo(
            "Verified railway edge {} incrementally after {} adjacency checks and {} bounded Create propagations: {} -> {}",
            edge.id(), Math.max(0, pieces.size() - 1), progress.boundaries.size(),
            firstPos.toShortString(), lastPos.toShortString());
        return true;
    }

    /**
     * Both planned endpoint positions are checked against completed track already bound to the
     * same logical anchor.
     */
    private static void validateSharedEndpointBindings(RailwaySavedData data, RailEdge edge) {
        validateSharedEndpointBinding(
                data, edge.from(), edge.plan().firstPiece().pos(), edge.id());
        validateSharedEndpointBinding(
                data, edge.to(), edge.plan().lastPiece().pos(), edge.id());
    }

    private static void validateSharedEndpointBinding(
            RailwaySavedData data,
            UUID anchorId,
            BlockPos planned,
            UUID edgeId) {
        // Any completed endpoint of the anchor at another position throws, so one logical anchor
        // always maps to a single physical track position; an anchor with no completed endpoints
        // passes.
        for (BlockPos committed : data.completedTrackEndpoints(anchorId)) {
            if (committed.equals(planned)) continue;
            throw new IllegalArgumentException(
                "edge " + edgeId + " would split logical anchor " + anchorId
                    + " between physical tracks " + committed.toShortString()
                    + " and " + planned.toShortString());
        }
    }

    /**
     * Searches a cylinder (horizontal circle of radius 64, ±16 vertically) for the nearest loaded
     * Create track block that is neither this edge's own piece nor already in the endpoint's
     * Create graph. Closeness is squared 3D distance, and ties keep the position found first. The
     * scan covers roughly 12,900 columns times 33 heights, about 425,000 positions, per call.
     */
    private static BlockPos findNearbyDisconnectedTrack(
            ServerLevel level, BlockPos endpoint, LongSet ownTracks) {
        int radius = NEARBY_TRACK_SCAN_RADIUS;
        long bestDistance = Long.MAX_VALUE;
        BlockPos best = null;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long horizontalDistance = (long) dx * dx + (long) dz * dz;
                // Columns outside the circle are skipped before any block lookups.
                if (horizontalDistance > (long) radius * radius) continue;
                for (int dy = -NEARBY_TRACK_VERTICAL_RADIUS; dy <= NEARBY_TRACK_VERTICAL_RADIUS; dy++) {
                    cursor.set(endpoint.getX() + dx, endpoint.getY() + dy, endpoint.getZ() + dz);
                    if (ownTracks.contains(cursor.asLong())
                            || !CreateTrackCompat.isChunkLoaded(level, cursor)
                            || !(level.getBlockState(cursor).getBlock() instanceof ITrackBlock)
                            || CreateTrackCompat.shareCreateGraph(level, endpoint, cursor)) {
                        continue;
                    }
                    long distance = horizontalDistance + (long) dy * dy;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        // The cursor is reused on every step, so the best hit must be copied to an
                        // immutable position.
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Blocking form of the adjacency phase in completeGraphIncrementally: the same curve-gap and
     * one-block-neighbour rules, checked over all pieces in one call.
     */
    private static void validateLinearAdjacency(ServerLevel level, RailEdge edge) {
        List<TrackPiece> pieces = edge.plan().pieceView();
        Set<DirectedSegment> curveGaps = new HashSet<>();
        for (CurveBlueprint curve : edge.plan().curves()) {
            curveGaps.add(new DirectedSegment(curve.first(), curve.second()));
        }
        for (int i = 0; i < pieces.size() - 1; i++) {
            TrackPiece first = pieces.get(i);
            TrackPiece second = pieces.get(i + 1);
            if (curveGaps.contains(new DirectedSegment(first.pos(), second.pos()))) continue;
            int dx = Math.abs(first.pos().getX() - second.pos().getX());
            int dz = Math.abs(first.pos().getZ() - second.pos().getZ());
            if (dx <= 1 && dz <= 1
                    && !CreateTrackCompat.directlyConnect(
                    level, first.pos(), second.pos())) {
                throw new IllegalStateException(
                    "Create track adjacency breaks at piece " + i + ": "
                        + first.pos().toShortString() + " " + first.shape()
                        + " -> " + second.pos().toShortString() + " " + second.shape()
                        + "; first=" + CreateTrackCompat.describeTrackEnds(level, first.pos())
                        + "; second=" + CreateTrackCompat.describeTrackEnds(level, second.pos()));
            }
        }
    }

    /**
     * Resumable verification state for one plan. curveGaps holds the blueprint-ordered curve
     * pairs, and nextAdjacency and nextBoundary are the resume indexes into the piece list and
     * boundary list.
     */
    private static final class GraphCompletionProgress {
        private final RailPlan plan;
        private final Set<DirectedSegment> curveGaps = new HashSet<>();
        private final List<BlockPos> boundaries;
        private int nextAdjacency;
        private int nextBoundary;

        private GraphCompletionProgress(RailPlan plan) {
            this.plan = plan;
            for (CurveBlueprint curve : plan.curves()) {
                curveGaps.add(new DirectedSegment(curve.first(), curve.second()));
            }
            // Insertion order fixes the propagation order: the first and last piece, run ends,
            // every 32nd interior piece, then curve ends, each kept once. For a 100-piece plan the
            // interior samples are pieces 32, 64 and 96.
            LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
            unique.add(plan.firstPiece().pos());
            unique.add(plan.lastPiece().pos());
            for (TrackRun run : plan.runs()) {
                unique.add(run.start());
                unique.add(run.end());
            }
            for (int piece = 32; piece < plan.pieceCount() - 1; piece += 32) {
                unique.add(plan.pieceAt(piece).pos());
            }
            for (CurveBlueprint curve : plan.curves()) {
                unique.add(curve.first());
                unique.add(curve.second());
            }
            boundaries = List.copyOf(unique);
        }
    }

    /**
     * Equality depends on both positions and their order, so (a, b) does not match (b, a).
     */
    private record DirectedSegment(BlockPos from, BlockPos to) {
    }

    /**
     * Result of one incremental preflight call: whether both phases finished, and how many chunks
     * were force-loaded against the tick's budget.
     */
    private record PreflightStep(boolean complete, int forcedChunkLoads) {
    }

    /**
     * Resume state for incremental preflight of one plan: chunks in load order, the index of the
     * next chunk to visit, forced and already-loaded counts, the call count used for the load
     * interval, and the exact-preflight cursor, which stays null until every chunk is loaded.
     */
    private static final class ChunkPreloadProgress {
        private final RailPlan plan;
        private final long[] chunks;
        private int nextIndex;
        private int forcedLoads;
        private int alreadyLoaded;
        private int ticks;
        private int lastLoggedIndex;
        private long loadNanos;
        private boolean chunksReadyLogged;
        private RailCorridorPreparer.PreflightCursor exactPreflight;
        private int lastLoggedExactCenter;
        private long exactNanos;

        private ChunkPreloadProgress(RailPlan plan, long[] chunks) {
            this.plan = plan;
            this.chunks = chunks;
        }

        RailPlan plan() {
            return plan;
        }

        long[] chunks() {
            return chunks;
        }

        int nextIndex() {
            return nextIndex;
        }

        int forcedLoads() {
            return forcedLoads;
        }

        int alreadyLoaded() {
            return alreadyLoaded;
        }

        int ticks() {
            return ticks;
        }

        long loadNanos() {
            return loadNanos;
        }

        void tick() {
            ticks++;
        }

        void advanceAlreadyLoaded() {
            alreadyLoaded++;
            nextIndex++;
        }

        void advanceForced(long elapsedNanos) {
            forcedLoads++;
            nextIndex++;
            loadNanos += elapsedNanos;
        }

        /**
         * Allows a progress log only after at least 32 further chunks since the last one logged.
         */
        boolean shouldLogProgress() {
            if (nextIndex == 0 || nextIndex - lastLoggedIndex < 32) return false;
            lastLoggedIndex = nextIndex;
            return true;
        }

        /**
         * Allows an exact-progress log only after at least 256 further checked centers since the
         * last one logged.
         */
        boolean shouldLogExactProgress() {
            if (exactPreflight == null
                    || exactPreflight.checkedCenters() - lastLoggedExactCenter < 256) {
                return false;
            }
            lastLoggedExactCenter = exactPreflight.checkedCenters();
            return true;
        }
    }

    /**
     * The first eight characters of the UUID string, its first hex group, used as a compact label
     * in status messages.
     */
    private static String shortId(RailEdge edge) {
        return edge.id().toString().substring(0, 8);
    }
}
