/*
 * Drives railway generation on the server. bootstrapBlocking runs once at server start: it scans
 * or reuses anchors, places stations, plans, and builds the first network synchronously, retrying
 * up to eight fallbacks while reporting status. tick runs every server tick. If no bootstrap has
 * been tried and the configured delay has passed, it first runs a non-blocking bootstrap. It then
 * handles station placement, periodic planning, exploration, and the solve and materialize steps,
 * timing each phase. Both paths share the bootstrapAttempted flag, and reset clears it along with
 * the timing counters and helper-service state.
 */
package fun.lzy1.c1.server;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.materialize.RailwayMaterializer;
import fun.lzy1.c1.plan.RailNetworkPlanner;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.scan.AnchorScanner;
import fun.lzy1.c1.solve.VillageZoneIndex;
import fun.lzy1.c1.station.StationPlacer;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RailwayCoordinator {
    /**
     * Set by whichever bootstrap runs first, which stops the other from starting. In tick it also
     * gates planning, exploration and materializing. It is cleared by reset and after a failed
     * deferred bootstrap.
     */
    private static boolean bootstrapAttempted;
    /**
     * The game time at or after which exploration next runs.
     */
    private static long nextPlayerPlanTick;
    private static final int PERFORMANCE_WINDOW_TICKS = 200;
    /**
     * These window statistics are summed over PERFORMANCE_WINDOW_TICKS ticks. The worst*Nanos
     * phase values all belong to the single slowest tick, not to each phase's own maximum.
     */
    private static int performanceSamples;
    private static int slowTicks;
    private static long totalTickNanos;
    private static long worstTickNanos;
    private static long worstStationNanos;
    private static long worstPlanningNanos;
    private static long worstExplorationNanos;
    private static long worstMaterializerNanos;

    private RailwayCoordinator() {
    }

    public static void reset() {
        bootstrapAttempted = false;
        nextPlayerPlanTick = 0L;
        performanceSamples = 0;
        slowTicks = 0;
        totalTickNanos = 0L;
        worstTickNanos = 0L;
        worstStationNanos = 0L;
        worstPlanningNanos = 0L;
        worstExplorationNanos = 0L;
        worstMaterializerNanos = 0L;
        RailwayBackgroundService.reset();
        RailwaySolveExecutor.reset();
        RailwayMaterializer.reset();
        VillageZoneIndex.clearCache();
    }

    public static void bootstrapBlocking(ServerLevel level) {
        // When blocking generation is disabled, bootstrapAttempted stays false, so the deferred
        // bootstrap in tick does the work instead.
        if (!Config.ENABLE_WORLD_RAIL_GENERATION.get() || !Config.BLOCK_INITIAL_GENERATION.get() || bootstrapAttempted) {
            return;
        }
        // The flag is set before any work, and this path never clears it, so even a failed
        // blocking bootstrap blocks the deferred one for this session.
        bootstrapAttempted = true;

        RailwaySavedData data = RailwaySavedData.get(level);
        data.initializeWorldSeed(level.getSeed());
        // A world whose bootstrap already completed skips the synchronous build and only logs its
        // current summary.
        if (data.initialBootstrapComplete()) {
            data.markInitialBootstrapComplete();
            Automaticrailwaygeneration.LOGGER.info("Skipping blocking initial railway bootstrap for existing world: {} anchors, {} edges, {}",
                    data.anchors().size(), data.edges().size(), data.performanceSummary());
            return;
        }

        long started = System.nanoTime();
        // From here on the status is active. The finally block always calls finish, so it turns
        // off even after a failure.
        InitialGenerationStatus.beginKey("gui.automaticrailwaygeneration.initial_generation.detail.bootstrap");
        try {
            // Anchors are scanned only when none are saved; otherwise the saved set is reused.
            if (data.anchors().isEmpty()) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOCATING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.scanning_villages",
                        Config.INITIAL_PLANNING_RADIUS_CHUNKS.get());
                AnchorScanner.scan(level, data);
            } else {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOCATING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.using_saved_anchors", data.anchors().size());
            }
            InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOCATING,
                    "gui.automaticrailwaygeneration.initial_generation.detail.placing_stations", data.stationCandidates().size());
            StationPlacer.placeInitialSelectedStationsBlocking(level, data);
            // Runs after placement, so planning uses positions taken from placed station
            // candidates. The return value is the number of anchors changed.
            int repairedAnchors = data.syncStationAnchors();
            if (repairedAnchors > 0) {
                Automaticrailwaygeneration.LOGGER.info(
                        "Synchronized {} station anchor position(s) from placed station candidates before planning", repairedAnchors);
            }
            InitialGenerationStatus.phase(InitialGenerationStatus.Phase.ROUTING,
                    "gui.automaticrailwaygeneration.initial_generation.detail.planning_network", data.anchors().size());
            RailNetworkPlanner.planInitialNetwork(data);
            InitialGenerationStatus.detailKey("gui.automaticrailwaygeneration.initial_generation.detail.preview_routes");
            RailwayMaterializer.solveSpawnRadiusPlanned(level);
            // Build the first railway synchronously before the world load is released.
            InitialGenerationStatus.phase(InitialGenerationStatus.Phase.BUILDING,
                    "gui.automaticrailwaygeneration.initial_generation.detail.materializing", data.edges().size());
            RailwayMaterializer.materializeBlocking(level);
            // Retries while no live network exists, for at most 8 attempts (0 to 7). Each attempt
            // index goes to the planner. An empty fallback skips materializing but still uses up
            // its attempt. If the network becomes live after attempt 1, attempts 2 to 7 never run.
            for (int attempt = 0; !data.hasLiveNetwork() && attempt < 8; attempt++) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.ROUTING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.planning_network", data.anchors().size());
                Optional<RailEdge> fallback = RailNetworkPlanner.planBootstrapFallback(level, data, attempt);
                if (fallback.isEmpty()) {
                    continue;
                }
                Automaticrailwaygeneration.LOGGER.warn(
                        "Initial station railway is not physically complete; materializing bootstrap fallback attempt {} as edge {} before releasing world load",
                        attempt + 1, fallback.get().id());
                RailwayMaterializer.materializeBlocking(level);
            }
            // The bootstrap is marked complete only with a live network. Otherwise the saved data
            // stays incomplete, so the next server start runs this blocking bootstrap again.
            if (data.hasLiveNetwork()) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.FINALIZING,
                        "gui.automaticrailwaygeneration.initial_generation.detail.marking_region");
                RailwayBackgroundService.markInitialRegionPlanned(level, data);
                data.markInitialBootstrapComplete();
                Automaticrailwaygeneration.LOGGER.info(
                        "Blocking initial railway phase finished in {} ms: {} anchors, {} edges",
                        (System.nanoTime() - started) / 1_000_000L,
                        data.anchors().size(),
                        data.edges().size());
            } else {
                Automaticrailwaygeneration.LOGGER.warn(
                        "Blocking initial railway phase exhausted all fallback routes without a live Create network in {} ms; background recovery remains enabled: {} anchors, {} edges",
                        (System.nanoTime() - started) / 1_000_000L,
                        data.anchors().size(),
                        data.edges().size());
            }
        } catch (RuntimeException exception) {
            // Runtime failures are logged and not rethrown, so the server keeps starting and tick
            // continues afterwards.
            Automaticrailwaygeneration.LOGGER.error("Blocking initial railway bootstrap hit a failure; continuing background generation", exception);
        } finally {
            InitialGenerationStatus.finish();
        }
    }

    public static void tick(ServerLevel level) {
        if (!Config.ENABLE_WORLD_RAIL_GENERATION.get()) {
            return;
        }
        long tickStarted = System.nanoTime();
        long stationNanos = 0L;
        long planningNanos = 0L;
        long explorationNanos = 0L;

        RailwaySavedData data = RailwaySavedData.get(level);
        data.initializeWorldSeed(level.getSeed());

        // Deferred bootstrap once the configured delay has passed.
        if (!bootstrapAttempted && level.getGameTime() >= Config.BOOTSTRAP_DELAY_TICKS.get()) {
            // Set first so the deferred bootstrap is attempted once. Unlike the blocking path, it
            // places stations and exits within the per-tick locate limit and only plans; building
            // is left to later materializer ticks.
            bootstrapAttempted = true;
            try {
                if (data.anchors().isEmpty()) {
                    AnchorScanner.scan(level, data);
                }
                StationPlacer.ensureSelectedStationsPlaced(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
                StationPlacer.ensurePlacedStationExits(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
                int repairedAnchors = data.syncStationAnchors();
                if (repairedAnchors > 0) {
                    Automaticrailwaygeneration.LOGGER.info(
                            "Synchronized {} station anchor position(s) before recovered planning", repairedAnchors);
                }
                RailNetworkPlanner.planInitialNetwork(data);
                RailwayBackgroundService.markInitialRegionPlanned(level, data);
                Automaticrailwaygeneration.LOGGER.info(
                        "Railway bootstrap recovered/planned: {} anchors, {} edges", data.anchors().size(), data.edges().size());
            } catch (RuntimeException exception) {
                // Let the bootstrap retry on a later tick.
                bootstrapAttempted = false;
                Automaticrailwaygeneration.LOGGER.error("Railway bootstrap scan failed; it will retry", exception);
                // A failed bootstrap ends this tick early, so no performance sample is recorded
                // for it.
                return;
            }
        }

        long phaseStarted = System.nanoTime();
        // Station placement runs every tick.
        StationPlacer.ensureSelectedStationsPlaced(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
        // Station exits are checked only on game times divisible by 20, such as 0, 20 and 40.
        if (level.getGameTime() % 20L == 0L) {
            StationPlacer.ensurePlacedStationExits(level, data, Config.MAX_STRUCTURE_LOCATES_PER_TICK.get());
        }
        int repairedAnchors = data.syncStationAnchors();
        if (repairedAnchors > 0) {
            LogGate.devInfo("Synchronized {} station anchor position(s) after station placement tick", repairedAnchors);
        }
        // Station time covers placement, the exit check and anchor syncing.
        stationNanos += System.nanoTime() - phaseStarted;

        phaseStarted = System.nanoTime();
        // Destination planning needs a live network and a game time that is a multiple of the plan
        // interval. With an interval of 100 it runs at 100, 200 and so on. Exploration below uses
        // nextPlayerPlanTick instead, so the two need not fall on the same tick.
        if (bootstrapAttempted && data.hasLiveNetwork() && level.getGameTime() % Config.PLAYER_PLAN_INTERVAL_TICKS.get() == 0L) {
            RailNetworkPlanner.planUnconnectedDestinations(data);
        }
        planningNanos += System.nanoTime() - phaseStarted;

        // Player-driven exploration runs at most once per plan interval.
        phaseStarted = System.nanoTime();
        if (bootstrapAttempted && Config.ENABLE_EXPLORATION_GENERATION.get() && level.getGameTime() >= nextPlayerPlanTick) {
            // The next run is counted from the current time, so missed intervals are not caught
            // up.
            nextPlayerPlanTick = level.getGameTime() + Config.PLAYER_PLAN_INTERVAL_TICKS.get();
            for (ServerPlayer player : level.players()) {
                RailwayBackgroundService.tickPlayer(level, data, player);
            }
            RailwayBackgroundService.tick(level, data);
        }
        explorationNanos += System.nanoTime() - phaseStarted;
        phaseStarted = System.nanoTime();
        if (bootstrapAttempted) {
            RailwaySolveExecutor.tick(level);
            RailwayMaterializer.tick(level);
        }
        long materializerNanos = System.nanoTime() - phaseStarted;

        // The total includes any deferred bootstrap time, which belongs to none of the phase
        // timings.
        recordPerformance(level, data, System.nanoTime() - tickStarted,
                stationNanos, planningNanos, explorationNanos, materializerNanos);
    }

    /**
     * Adds one tick to the current window. Once 200 samples are collected, it may log a summary
     * and then starts a new window.
     */
    private static void recordPerformance(ServerLevel level, RailwaySavedData data, long tickNanos,
                                          long stationNanos, long planningNanos, long explorationNanos, long materializerNanos) {
        performanceSamples++;
        totalTickNanos += tickNanos;
        // 50 ms is a full tick budget at the standard 20 ticks per second.
        if (tickNanos >= 50_000_000L) {
            slowTicks++;
        }
        // Only a strictly slower tick replaces the worst values, so on a tie the earlier tick's
        // phase breakdown is kept.
        if (tickNanos > worstTickNanos) {
            worstTickNanos = tickNanos;
            worstStationNanos = stationNanos;
            worstPlanningNanos = planningNanos;
            worstExplorationNanos = explorationNanos;
            worstMaterializerNanos = materializerNanos;
        }
        if (performanceSamples < PERFORMANCE_WINDOW_TICKS) {
            return;
        }

        // Report a window only when its worst tick took 10 ms or more, or when dev logging is enabled.
        if (worstTickNanos >= 10_000_000L || LogGate.devEnabled()) {
            // Edges are counted per state; a state with no edges has no entry in the map.
            EnumMap<EdgeState, Integer> states = new EnumMap<>(EdgeState.class);
            for (RailEdge edge : data.edges()) {
                states.merge(edge.state(), 1, Integer::sum);
            }
            // Locale.ROOT keeps '.' as the decimal separator. The average is total nanoseconds
            // divided by samples; for example, 400 ms over 200 ticks prints avg=2.00.
            String summary = String.format(Locale.ROOT,
                    "ARG performance over %d ticks: avg=%.2f ms, max=%.2f ms, slowTicks>=50ms=%d; " +
                            "worst phases station=%.2f, planning=%.2f, exploration=%.2f, materializer=%.2f ms; " +
                            "edgeStates=%s, pendingLocates=%d, windows=%d",
                    performanceSamples,
                    totalTickNanos / 1_000_000.0 / performanceSamples,
                    worstTickNanos / 1_000_000.0,
                    slowTicks,
                    worstStationNanos / 1_000_000.0,
                    worstPlanningNanos / 1_000_000.0,
                    worstExplorationNanos / 1_000_000.0,
                    worstMaterializerNanos / 1_000_000.0,
                    states,
                    RailwayBackgroundService.pendingLocateCount(level),
                    RailwayBackgroundService.activeWindowCount(level));
            // The log level follows the worst tick: warn at 50 ms or more, info from 10 ms up to
            // 50 ms.
            if (worstTickNanos >= 50_000_000L) {
                Automaticrailwaygeneration.LOGGER.warn(summary);
            } else if (worstTickNanos >= 10_000_000L) {
                Automaticrailwaygeneration.LOGGER.info(summary);
            } else {
                // Only reached with dev logging enabled.
                LogGate.devInfo(summary);
            }
        }
        // Counters are cleared whether or not a summary was logged, so each window starts from
        // zero.
        performanceSamples = 0;
        slowTicks = 0;
        totalTickNanos = 0L;
        worstTickNanos = 0L;
        worstStationNanos = 0L;
        worstPlanningNanos = 0L;
        worstExplorationNanos = 0L;
        worstMaterializerNanos = 0L;
    }

    /**
     * Scans again even when anchors already exist, then only plans. It does no station placement,
     * anchor syncing or materializing, and does not touch bootstrapAttempted.
     */
    public static void forceScanAndPlan(ServerLevel level) {
        RailwaySavedData data = RailwaySavedData.get(level);
        AnchorScanner.scan(level, data);
        RailNetworkPlanner.planInitialNetwork(data);
    }
}
