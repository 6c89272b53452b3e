/*
 * Declares the railway generator's tunables as entries of one ModConfigSpec, which the main mod
 * class registers as a COMMON config. Static fields initialize in textual order, so each define
 * call appends to the shared builder and SPEC, built last, holds the entries declared above it. An
 * entry defined after SPEC would not be part of the spec. Range entries take the default, the
 * inclusive minimum and the inclusive maximum in that order, and callers read current values
 * through get().
 */
package fun.lzy1.c1;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /**
     * Must be declared before every entry: a field initializer above it would see a null builder
     * and fail class initialization.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_WORLD_RAIL_GENERATION = BUILDER
            .comment("Master switch for automatic Create railway generation.")
            .define("enableWorldRailGeneration", true);

    /**
     * Counted in chunks of 16 blocks: the default 96 is a 1536-block radius, and the cap of 4096
     * is 65536 blocks.
     */
    public static final ModConfigSpec.IntValue INITIAL_PLANNING_RADIUS_CHUNKS = BUILDER
            .comment("Initial planning radius around spawn or bootstrap center.")
            .defineInRange("initialPlanningRadiusChunks", 96, 1, 4096);

    /**
     * The default 16 chunks is 256 blocks, far smaller than the 96-chunk default planning radius.
     */
    public static final ModConfigSpec.IntValue BLOCKING_GENERATION_RADIUS_CHUNKS = BUILDER
            .comment("Radius around spawn that may be fully generated while the world is blocking on initial railway setup.")
            .defineInRange("blockingGenerationRadiusChunks", 16, 1, 256);

    /**
     * At the default of 1 and the standard 20 ticks per second, 20 queued tasks take about one
     * second.
     */
    public static final ModConfigSpec.IntValue MAX_FINALIZATION_TASKS_PER_TICK = BUILDER
            .comment("Maximum number of rail finalization tasks processed per server tick.")
            .defineInRange("maxFinalizationTasksPerTick", 1, 1, 512);

    /**
     * At the default 8 per tick, placing 400 track blocks takes 50 ticks, about 2.5 seconds.
     */
    public static final ModConfigSpec.IntValue MAX_BLOCKS_PER_TICK = BUILDER
            .comment("Maximum number of track blocks placed by the generator per server tick.")
            .defineInRange("maxBlocksPerTick", 8, 1, 4096);

    /**
     * A soft cap: with the default 256, an operation started at 250 edits that needs 20 more ends
     * at 270, and the next operation waits for a later tick.
     */
    public static final ModConfigSpec.IntValue MAX_WORLD_EDITS_PER_TICK = BUILDER
            .comment("Maximum accounted ServerLevel#setBlock calls per dynamic railway tick. One complex operation may finish after crossing this limit, but no further operation starts that tick.")
            .defineInRange("maxWorldEditsPerTick", 256, 16, 16384);

    /**
     * The default 12 ms is under a quarter of the 50 ms a tick lasts at 20 ticks per second, while
     * the cap of 100 spans two whole ticks.
     */
    public static final ModConfigSpec.IntValue MAX_GENERATION_MILLIS_PER_TICK = BUILDER
            .comment("Soft wall-time budget for dynamic railway work. Synchronous world calls already in progress are allowed to finish before the budget is observed.")
            .defineInRange("maxGenerationMillisPerTick", 12, 1, 100);

    public static final ModConfigSpec.IntValue MAX_CHUNK_LOADS_PER_TICK = BUILDER
            .comment("Maximum number of previously unloaded route chunks synchronously promoted to FULL per server tick. Keep this low to avoid exploration lag spikes.")
            .defineInRange("maxChunkLoadsPerTick", 1, 1, 64);

    /**
     * With maxChunkLoadsPerTick this paces forced loads: at the default 5 ticks, one edge asks for
     * at most four FULL loads per second.
     */
    public static final ModConfigSpec.IntValue CHUNK_LOAD_INTERVAL_TICKS = BUILDER
            .comment("Minimum ticks between forced FULL chunk loads for one dynamic railway edge.")
            .defineInRange("chunkLoadIntervalTicks", 5, 1, 200);

    public static final ModConfigSpec.IntValue MAX_STRUCTURE_LOCATES_PER_TICK = BUILDER
            .comment("Maximum structure locate/sample tasks the railway generator may perform in one server tick.")
            .defineInRange("maxStructureLocatesPerTick", 2, 1, 64);

    /**
     * The floor of 16 keeps at least some sampling progress every tick.
     */
    public static final ModConfigSpec.IntValue MAX_ROUTE_SNAPSHOT_SAMPLES_PER_TICK = BUILDER
            .comment("Maximum immutable route snapshot samples prepared per server tick before route solving.")
            .defineInRange("maxRouteSnapshotSamplesPerTick", 256, 16, 8192);

    public static final ModConfigSpec.IntValue MAX_PREFLIGHT_CENTERS_PER_TICK = BUILDER
            .comment("Maximum straight/curve corridor centers checked by exact dynamic preflight per tick.")
            .defineInRange("maxPreflightCentersPerTick", 64, 1, 8192);

    /**
     * The default 6 ms is half of the 12 ms general-work default.
     */
    public static final ModConfigSpec.IntValue MAX_PREFLIGHT_MILLIS_PER_TICK = BUILDER
            .comment("Soft wall-time budget for one resumable exact corridor-preflight slice.")
            .defineInRange("maxPreflightMillisPerTick", 6, 1, 100);

    /**
     * A per-route limit, unlike the per-tick limits around it; accepted values run from 1,000 to
     * 1,000,000 nodes.
     */
    public static final ModConfigSpec.IntValue MAX_ASTAR_NODES_PER_ROUTE = BUILDER
            .comment("Hard budget for one railway route search. Large routes are retried later instead of monopolizing the server.")
            .defineInRange("maxAstarNodesPerRoute", 120_000, 1_000, 1_000_000);

    public static final ModConfigSpec.IntValue MAX_CREATE_PROPAGATIONS_PER_TICK = BUILDER
            .comment("Maximum Create track graph propagation calls performed by the generator per server tick.")
            .defineInRange("maxCreatePropagationsPerTick", 4, 1, 256);

    /**
     * A plain fraction: the default 0.45 means roughly 45 of every 100 discovered villages.
     */
    public static final ModConfigSpec.DoubleValue VILLAGE_STATION_PROBABILITY = BUILDER
            .comment("Deterministic probability that a discovered village receives an automatic station.")
            .defineInRange("villageStationProbability", 0.45, 0.0, 1.0);

    /**
     * Measured in blocks; the default 48 equals three chunk widths.
     */
    public static final ModConfigSpec.IntValue STATION_VILLAGE_CLEARANCE = BUILDER
            .comment("Preferred horizontal distance from a village center used when choosing village-edge station sites.")
            .defineInRange("stationVillageClearance", 48, 24, 192);

    public static final ModConfigSpec.IntValue STATION_PREVIEW_SIZE = BUILDER
            .comment("Fallback station footprint used for placement preflight until biome-specific templates declare their own bounds.")
            .defineInRange("stationPreviewSize", 12, 4, 64);

    /**
     * The default 200 ticks is 10 seconds at 20 ticks per second; the maximum of 72,000 ticks is
     * one hour.
     */
    public static final ModConfigSpec.IntValue BOOTSTRAP_DELAY_TICKS = BUILDER
            .comment("Delay before the initial overworld anchor scan.")
            .defineInRange("bootstrapDelayTicks", 200, 20, 72_000);

    /**
     * The default 100 ticks is 5 seconds.
     */
    public static final ModConfigSpec.IntValue RETRY_DELAY_TICKS = BUILDER
            .comment("Delay before retrying work that needs unloaded chunks.")
            .defineInRange("retryDelayTicks", 100, 20, 72_000);

    public static final ModConfigSpec.IntValue TRACK_ELEVATION_OFFSET = BUILDER
            .comment("Legacy fallback elevation offset; terrain-aware plans normally do not use it.")
            .defineInRange("trackElevationOffset", 8, 1, 128);

    /**
     * A moving average of radius 6 spans 13 samples: the center plus six on each side.
     */
    public static final ModConfigSpec.IntValue TERRAIN_AVERAGING_RADIUS = BUILDER
            .comment("Moving-average radius for the railway vertical profile.")
            .defineInRange("terrainAveragingRadius", 6, 1, 32);

    public static final ModConfigSpec.IntValue MIN_SLOPE_SPACING = BUILDER
            .comment("Legacy setting kept for old config files. New plans use smooth Create Bezier grades.")
            .defineInRange("minSlopeSpacing", 6, 2, 32);

    /**
     * The minimum of 8 keeps every accepted value above the stated Create floor of 7.
     */
    public static final ModConfigSpec.IntValue CURVE_RADIUS = BUILDER
            .comment("Tangent length of generated 90-degree Create curves. Create requires at least 7.")
            .defineInRange("curveRadius", 16, 8, 48);

    /**
     * Run per unit of rise: at the default 16, a 5-block climb needs 80 horizontal blocks, and the
     * minimum of 8 allows at most a 1-in-8 grade.
     */
    public static final ModConfigSpec.IntValue GRADE_RUN_PER_BLOCK = BUILDER
            .comment("Horizontal blocks reserved per block of height change. Larger values make gentler grades.")
            .defineInRange("gradeRunPerBlock", 16, 8, 64);

    public static final ModConfigSpec.IntValue ROUTE_GRID_SIZE = BUILDER
            .comment("Terrain-routing grid size. Sixteen is a good balance between obstacle avoidance and startup time.")
            .defineInRange("routeGridSize", 16, 8, 32);

    /**
     * The default 16 blocks is one chunk width.
     */
    public static final ModConfigSpec.IntValue STRUCTURE_CLEARANCE = BUILDER
            .comment("Minimum horizontal clearance between a generated railway and structure pieces.")
            .defineInRange("structureClearance", 16, 4, 64);

    public static final ModConfigSpec.BooleanValue BLOCK_INITIAL_GENERATION = BUILDER
            .comment("Finish the initial railway while the server is starting, before players enter the world.")
            .define("blockInitialGeneration", true);

    /**
     * Separate from the enableWorldRailGeneration master switch declared above.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_EXPLORATION_GENERATION = BUILDER
            .comment("Discover villages and extend the railway as players explore new regions.")
            .define("enableExplorationGeneration", true);

    /**
     * The default 512 blocks is 32 chunks per region side; the bounds 128 and 2048 are 8 and 128
     * chunks.
     */
    public static final ModConfigSpec.IntValue EXPLORATION_CELL_SIZE = BUILDER
            .comment("Size in blocks of one exploration region. Each region is scanned once and persisted.")
            .defineInRange("explorationCellSize", 512, 128, 2048);

    /**
     * The default 200 ticks means one check every 10 seconds at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue EXPLORATION_SCAN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between checks for players entering unexplored regions.")
            .defineInRange("explorationScanIntervalTicks", 200, 20, 72_000);

    /**
     * Counted in chunks: the default 48 is 768 blocks, wider than the 512-block default region it
     * surrounds.
     */
    public static final ModConfigSpec.IntValue EXPLORATION_LOCATE_RADIUS_CHUNKS = BUILDER
            .comment("Village locate radius around a newly explored region.")
            .defineInRange("explorationLocateRadiusChunks", 48, 8, 256);

    public static final ModConfigSpec.IntValue DYNAMIC_PLAN_RADIUS_CHUNKS = BUILDER
            .comment("Radius in chunks around a player used for dynamic village planning, similar to RoadWeaver.")
            .defineInRange("dynamicPlanRadiusChunks", 48, 8, 256);

    /**
     * At the default of 16 chunks, one plan tile is 256 blocks across.
     */
    public static final ModConfigSpec.IntValue DYNAMIC_PLAN_STRIDE_CHUNKS = BUILDER
            .comment("Chunk stride for plan tiles. A new tile triggers one dynamic planning pass.")
            .defineInRange("dynamicPlanStrideChunks", 16, 4, 128);

    /**
     * The default 20 ticks is once per second for each player.
     */
    public static final ModConfigSpec.IntValue PLAYER_PLAN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between per-player dynamic planning updates.")
            .defineInRange("playerPlanIntervalTicks", 20, 5, 200);

    public static final ModConfigSpec.IntValue IDLE_PLAN_BASE_RADIUS_CHUNKS = BUILDER
            .comment("Initial exploration window radius around each player for idle expansion.")
            .defineInRange("idlePlanBaseRadiusChunks", 32, 8, 512);

    /**
     * With both defaults at 32 chunks, the window radius grows 32, 64, 96 chunks, one step each
     * time pending work inside it finishes.
     */
    public static final ModConfigSpec.IntValue IDLE_PLAN_EXPAND_STEP_CHUNKS = BUILDER
            .comment("How many chunks the exploration window grows after pending work inside it finishes.")
            .defineInRange("idlePlanExpandStepChunks", 32, 8, 512);

    /**
     * The default of 1 allows only a single new edge per pass; the cap is 16.
     */
    public static final ModConfigSpec.IntValue MAX_EXPLORATION_EDGES_PER_PASS = BUILDER
            .comment("Maximum number of new railway edges planned per dynamic exploration pass.")
            .defineInRange("maxExplorationEdgesPerPass", 1, 1, 16);

    /**
     * Measured as |dx| + |dz| in blocks: an edge 3,000 blocks east and 1,500 north totals 4,500,
     * which exceeds the default 4,096.
     */
    public static final ModConfigSpec.IntValue MAX_DYNAMIC_EDGE_LENGTH_BLOCKS = BUILDER
            .comment("Maximum Manhattan length for an exploration-planned edge. Far teleports register local stations first instead of solving one huge route.")
            .defineInRange("maxDynamicEdgeLengthBlocks", 4096, 512, 65536);

    /**
     * The full corridor is twice this plus the centerline: 5 blocks wide at the default 2 and 13
     * at the maximum 6.
     */
    public static final ModConfigSpec.IntValue CORRIDOR_HALF_WIDTH = BUILDER
            .comment("Horizontal clearance on each side of track centerline. Two fits normal Create trains.")
            .defineInRange("corridorHalfWidth", 2, 1, 6);

    /**
     * Because the track layer counts, the default 6 leaves 5 open blocks above the track block.
     */
    public static final ModConfigSpec.IntValue TRAIN_CLEARANCE_HEIGHT = BUILDER
            .comment("Number of blocks cleared above the track block, including the track layer.")
            .defineInRange("trainClearanceHeight", 6, 4, 12);

    public static final ModConfigSpec.IntValue TREE_CLEAR_RADIUS = BUILDER
            .comment("Maximum horizontal radius used when removing a tree trunk intersecting the corridor.")
            .defineInRange("treeClearRadius", 8, 2, 16);

    /**
     * At the default 8, a 40-block span over water gets roughly five pillars along its centerline.
     */
    public static final ModConfigSpec.IntValue BRIDGE_PILLAR_SPACING = BUILDER
            .comment("Centerline spacing between support pillars over air or water.")
            .defineInRange("bridgePillarSpacing", 8, 2, 32);

    public static final ModConfigSpec.IntValue MAX_PILLAR_DEPTH = BUILDER
            .comment("Maximum depth of generated bridge support pillars. 384 spans the full normal Overworld build height.")
            .defineInRange("maxPillarDepth", 384, 192, 512);

    /**
     * Read on every LogGate helper call through LogGate.devEnabled, together with
     * LogGate.DEV_LOGS.
     */
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING = BUILDER
            .comment("Enable verbose logging while developing the railway generator.")
            .define("debugLogging", false);

    /**
     * Must stay the last use of BUILDER: build() only covers entries defined before it runs.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Not instantiable; the class exists only for its static entries.
     */
    private Config() {
    }
}
