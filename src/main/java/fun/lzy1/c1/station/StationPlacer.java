/*
 * Places station structure templates for selected candidates in RailwaySavedData, then links each
 * station's second track port into the saved rail graph. Every placement path ends in tryPlace. It
 * runs unsafeReason over the footprint, the spacing from other selected stations and the corridor
 * volumes at both ports. It may retry once at a relocated site, then fills dirt under the
 * footprint, places the template, checks the rail port and marks the candidate placed.
 * activateFarThroughExit then adds a far anchor with a DONE internal edge, and
 * preExtendFarThroughTrack queues a solved lead beyond it. Failures are stored on the candidate
 * through withError, so later passes retry and log only when the message changes.
 */
package fun.lzy1.c1.station;

import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.materialize.CorridorChunkLoader;
import fun.lzy1.c1.materialize.RailCorridorPreparer;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.server.InitialGenerationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class StationPlacer {
    /**
     * Block update flags passed to setBlock and placeInWorld; in Minecraft, 3 combines neighbour
     * updates (1) with sending the change to clients (2).
     */
    private static final int UPDATE_FLAGS = 3;
    /**
     * First and longest lead length tried by preExtendFarThroughTrack before it falls back to 24,
     * 16 and 8 blocks.
     */
    private static final int THROUGH_TRACK_PREEXTENSION = 32;
    /**
     * Gap added around another selected station's bounds in horizontallyTooClose; a footprint
     * inside that widened rectangle is rejected.
     */
    private static final int MIN_STATION_SEPARATION_BLOCKS = 16;

    private StationPlacer() {
    }

    /**
     * Attempts to place selected, not yet placed stations whose chunks are loaded, up to
     * {@code budget} attempts.
     */
    public static int ensureSelectedStationsPlaced(ServerLevel level, RailwaySavedData data, int budget) {
        // Only candidates that pass the filter count toward the budget, so skipped ones cost
        // nothing; a budget of zero or less stops before any attempt.
        int attempts = 0;
        int placed = 0;
        for (StationCandidate candidate : data.stationCandidates()) {
            if (attempts >= budget) {
                break;
            }
            if (!candidate.selected() || candidate.placed() || !placementChunksLoaded(level, candidate)) {
                continue;
            }
            attempts++;
            // Uses the non-relocating overload, so this per-pass path only tries the stored site
            // and records any error on the candidate.
            if (tryPlace(level, data, candidate)) {
                placed++;
            }
        }
        // Returns successes, which can be fewer than the attempts the budget allowed.
        return placed;
    }

    /**
     * Reattempts the far through-track lead for placed stations that do not have one yet,
     * up to {@code budget} stations per pass.
     */
    public static int ensurePlacedStationExits(ServerLevel level, RailwaySavedData data, int budget) {
        int attempted = 0;
        for (StationCandidate candidate : data.stationCandidates()) {
            // A negative budget is clamped to zero, so the loop ends before any attempt.
            if (attempted >= Math.max(0, budget)) {
                break;
            }
            // Stations already holding a live lead past their far port are skipped, so repeated
            // passes do not queue duplicate leads.
            if (!candidate.selected() || !candidate.placed() || !placementChunksLoaded(level, candidate) || hasThroughLead(data, candidate)) {
                continue;
            }
            attempted++;
            // Result is not checked; the return value counts attempts, not leads actually queued.
            activateFarThroughExit(level, data, candidate.stationAnchor());
        }
        if (attempted > 0) {
            Automaticrailwaygeneration.LOGGER.info("Station bootstrap attempted {} missing through-track lead(s)", attempted);
        }
        return attempted;
    }

    /**
     * True only when the far-port anchor is linked to the station and also touches another edge
     * that is not FAILED_FATAL and does not involve the station anchor, so the internal
     * station-to-far-port edge alone does not count as a lead.
     */
    private static boolean hasThroughLead(RailwaySavedData data, StationCandidate candidate) {
        // The far anchor is found by exact position among TRACK_CONNECTION anchors, matching how
        // activateFarThroughExit registers it at the same computed port.
        BlockPos farPort = StationGeometry.farPort(candidate.stationPos(), candidate.rotation());
        RailAnchor farAnchor = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.TRACK_CONNECTION)
                .filter(anchor -> anchor.pos().equals(farPort))
                .findFirst()
                .orElse(null);
        if (farAnchor == null || !data.hasEdgeBetween(candidate.stationAnchor(), farAnchor.id())) {
            return false;
        }
        // Any non-fatal edge state counts, including edges still waiting to be built.
        return data.edges().stream().anyMatch(edge -> edge.state() != EdgeState.FAILED_FATAL
                && (edge.from().equals(farAnchor.id()) || edge.to().equals(farAnchor.id()))
                && !edge.from().equals(candidate.stationAnchor())
                && !edge.to().equals(candidate.stationAnchor()));
    }

    /**
     * Used during initial generation: loads chunks synchronously around each station near spawn,
     * or each forced one, and places it with relocation allowed. Returns the number placed.
     */
    public static int placeInitialSelectedStationsBlocking(ServerLevel level, RailwaySavedData data) {
        // Pre-counts with the same filters as the loop below so progress can be reported as n of
        // total.
        int selectedTotal = (int) data.stationCandidates().stream()
                .filter(candidate -> candidate.selected() && !candidate.placed())
                .filter(candidate -> candidate.forced() || withinBlockingGenerationRadius(level, candidate.stationPos()))
                .count();
        int selected = 0;
        int placed = 0;
        int failed = 0;
        for (StationCandidate candidate : data.stationCandidates()) {
            if (!candidate.selected() || candidate.placed()) {
                continue;
            }
            if (!candidate.forced() && !withinBlockingGenerationRadius(level, candidate.stationPos())) {
                continue;
            }
            selected++;
            // Progress is reported as selected - 1 before the attempt and as selected after it, so
            // the bar advances once per station whether it succeeds or fails.
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOCATING);
                InitialGenerationStatus.progress(
                        selected - 1,
                        selectedTotal,
                        "gui.automaticrailwaygeneration.initial_generation.detail.loading_station",
                        selected,
                        selectedTotal,
                        candidate.stationPos().toShortString());
            }
            // Loading first lets tryPlace's preflight find the chunks it checks present instead of
            // failing with a not-loaded message.
            CorridorChunkLoader.ensureAround(level, candidate.stationPos(), initialLoadRadius());
            if (tryPlace(level, data, candidate, true)) {
                placed++;
            } else {
                failed++;
            }
            if (InitialGenerationStatus.active()) {
                InitialGenerationStatus.progress(
                        selected,
                        selectedTotal,
                        "gui.automaticrailwaygeneration.initial_generation.detail.station_result",
                        placed,
                        failed);
            }
        }
        // Failures are logged as deferred because the candidate stays unplaced with its error
        // recorded, which leaves it eligible for later passes.
        Automaticrailwaygeneration.LOGGER.info(
                "Initial station placement pass loaded chunks for {} selected station(s): placed={}, deferred={}",
                selected,
                placed,
                failed);
        return placed;
    }

    /**
     * Same as the initial path for a single candidate, but with the larger explorationLoadRadius
     * and no spawn-radius filter.
     */
    public static boolean placeExplorationStationBlocking(ServerLevel level, RailwaySavedData data, StationCandidate candidate) {
        CorridorChunkLoader.ensureAround(level, candidate.stationPos(), explorationLoadRadius());
        return tryPlace(level, data, candidate, true);
    }

    /** Placement is attempted only if every chunk touched by the exact structure or its clearance zones is already loaded. */
    public static boolean placeExplorationStationIfLoaded(ServerLevel level, RailwaySavedData data, StationCandidate candidate) {
        if (!placementChunksLoaded(level, candidate)) {
            return false;
        }
        return tryPlace(level, data, candidate, false);
    }

    /**
     * Computes a block rectangle covering the template bounds and corridor half-width squares
     * around the station, the near approach end and the far approach end. It then requires every
     * chunk that rectangle touches to be loaded. A missing template falls back to fallbackBounds
     * so the check still has an area.
     */
    public static boolean placementChunksLoaded(ServerLevel level, StationCandidate candidate) {
        Optional<StructureTemplate> template = level.getStructureManager().get(candidate.template());
        BlockPos origin = templateOrigin(candidate.stationPos(), candidate.rotation());
        BoundingBox bounds = template
                .map(value -> value.getBoundingBox(settings(candidate.rotation()), origin))
                .orElseGet(() -> fallbackBounds(origin));
        int radius = Config.CORRIDOR_HALF_WIDTH.get();
        int minX = Math.min(bounds.minX(), candidate.stationPos().getX() - radius);
        int maxX = Math.max(bounds.maxX(), candidate.stationPos().getX() + radius);
        int minZ = Math.min(bounds.minZ(), candidate.stationPos().getZ() - radius);
        int maxZ = Math.max(bounds.maxZ(), candidate.stationPos().getZ() + radius);
        // The near approach end lies siteClearanceLength blocks along the outward step from the
        // station port; the far one is the same distance past the far port along its own outward
        // step.
        BlockPos approachEnd = StationGeometry.outwardPoint(candidate.stationPos(), candidate.rotation(), StationGeometry.siteClearanceLength());
        BlockPos farPort = StationGeometry.farPort(candidate.stationPos(), candidate.rotation());
        BlockPos farStep = StationGeometry.farOutwardStep(candidate.rotation());
        BlockPos farApproachEnd = farPort.offset(farStep.getX() * StationGeometry.siteClearanceLength(), 0,
                farStep.getZ() * StationGeometry.siteClearanceLength());
        minX = Math.min(minX, approachEnd.getX() - radius);
        maxX = Math.max(maxX, approachEnd.getX() + radius);
        minZ = Math.min(minZ, approachEnd.getZ() - radius);
        maxZ = Math.max(maxZ, approachEnd.getZ() + radius);
        minX = Math.min(minX, farApproachEnd.getX() - radius);
        maxX = Math.max(maxX, farApproachEnd.getX() + radius);
        minZ = Math.min(minZ, farApproachEnd.getZ() - radius);
        maxZ = Math.max(maxZ, farApproachEnd.getZ() + radius);
        // floorDiv gives correct chunk indices for negative coordinates: x = -1 maps to chunk -1,
        // where plain division would give 0.
        for (int chunkX = Math.floorDiv(minX, 16); chunkX <= Math.floorDiv(maxX, 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ, 16); chunkZ <= Math.floorDiv(maxZ, 16); chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean tryPlace(ServerLevel level, RailwaySavedData data, StationCandidate candidate) {
        return tryPlace(level, data, candidate, false);
    }

    /**
     * Returns true once the template is placed and the candidate marked placed, otherwise false
     * with the error stored on the candidate. Every relocated retry passes allowRelocation false,
     * so it cannot relocate again and recursion stays one level deep.
     */
    private static boolean tryPlace(ServerLevel level, RailwaySavedData data, StationCandidate candidate, boolean allowRelocation) {
        long started = System.nanoTime();
        try {
            // The candidate's own id is ignored so its stored record does not count as a nearby
            // station against itself.
            Optional<String> unsafe = unsafeReason(level, data, candidate.template(),
                    candidate.stationPos(), candidate.rotation(), candidate.id());
            if (unsafe.isPresent()) {
                if (allowRelocation) {
                    Optional<StationCandidate> relocated = StationPlanner.relocateSelectedStation(level, data, candidate);
                    if (relocated.isPresent()) {
                        // The relocated candidate's result is returned directly; its own failure
                        // is recorded by that inner call.
                        return tryPlace(level, data, relocated.get(), false);
                    }
                }
                // With no relocation available, or relocation not allowed, the reason is thrown
                // into the catch block below. There, a matching message may trigger the relocation
                // lookup once more before the error is recorded.
                throw new IllegalStateException(unsafe.get());
            }
            placeAfterPreflight(level, candidate);
            // The candidate is marked placed before the far-exit work, so a failure there cannot
            // undo placement or send it back through the error path.
            data.updateStationCandidate(candidate.withPlaced());
            LogGate.devInfo(
                    "Placed station {} for village {} with rail port {} axis={} outward={} using {} rotation {} in {} ms",
                    candidate.stationAnchor(), candidate.villageAnchor(), candidate.stationPos().toShortString(),
                    StationGeometry.trackShape(candidate.rotation()), StationGeometry.outwardStep(candidate.rotation()).toShortString(),
                    candidate.template(), candidate.rotation(), (System.nanoTime() - started) / 1_000_000L);
            try {
                // The station stays placed even if its far lead cannot be queued yet.
                activateFarThroughExit(level, data, candidate.stationAnchor());
            } catch (RuntimeException farLeadError) {
                Automaticrailwaygeneration.LOGGER.warn("Placed station {} retained its template track but could not queue its far lead yet: {}",
                        candidate.stationAnchor(), farLeadError.getMessage());
            }
            return true;
        } catch (RuntimeException error) {
            // Site-related failures may be resolved by relocating the station before the error is recorded.
            if (allowRelocation && isRelocatable(error)) {
                Optional<StationCandidate> relocated = StationPlanner.relocateSelectedStation(level, data, candidate);
                if (relocated.isPresent() && tryPlace(level, data, relocated.get(), false)) {
                    return true;
                }
            }
            String message = error.getMessage();
            if (message == null || message.isBlank()) {
                message = error.toString();
            }
            // Compares with the previous stored error so an unchanged reason is logged at
            // dev-debug level rather than warned about on every pass.
            boolean changed = !Objects.equals(message, candidate.lastError());
            // The error is stored even when unchanged, which keeps the candidate unplaced and
            // eligible for the next attempt.
            data.updateStationCandidate(candidate.withError(message));
            if (changed) {
                Automaticrailwaygeneration.LOGGER.warn("Station {} at {} is not safe to place yet: {}",
                        candidate.stationAnchor(), candidate.stationPos().toShortString(), message);
            } else {
                LogGate.devDebug("Station {} at {} remains unsafe: {}",
                        candidate.stationAnchor(), candidate.stationPos().toShortString(), message);
            }
            return false;
        }
    }

    /**
     * Assumes unsafeReason has already passed. Dirt fill comes before the template so blocks
     * placed over empty space have support underneath.
     */
    private static void placeAfterPreflight(ServerLevel level, StationCandidate candidate) {
        StructureTemplate template = level.getStructureManager().get(candidate.template())
                .orElseThrow(() -> new IllegalStateException("missing station template " + candidate.template()));
        BlockPos origin = templateOrigin(candidate.stationPos(), candidate.rotation());
        StructurePlaceSettings settings = settings(candidate.rotation());
        BoundingBox bounds = template.getBoundingBox(settings, origin);
        fillDirtFoundation(level, bounds);
        boolean ok = template.placeInWorld(level, origin, origin, settings,
                RandomSource.create(level.getSeed() ^ candidate.id().getLeastSignificantBits()), UPDATE_FLAGS);
        if (!ok) {
            throw new IllegalStateException("template placement returned false");
        }
        // Checks after placement because only the placed blocks show whether the template really
        // put matching track at the station position.
        validateRailPort(level, candidate);
    }

    /**
     * The station position must hold a track block with a SHAPE property whose shape
     * CreateTrackCompat accepts for the rotation's required shape; otherwise placement fails with
     * a message that isRelocatable does not match.
     */
    private static void validateRailPort(ServerLevel level, StationCandidate candidate) {
        BlockPos port = candidate.stationPos();
        BlockState state = level.getBlockState(port);
        if (!(state.getBlock() instanceof ITrackBlock) || !state.hasProperty(TrackBlock.SHAPE)) {
            throw new IllegalStateException("station template did not place its declared rail port at " + port.toShortString());
        }
        TrackShape required = StationGeometry.trackShape(candidate.rotation());
        TrackShape actual = state.getValue(TrackBlock.SHAPE);
        if (!CreateTrackCompat.shapeSupports(actual, required)) {
            throw new IllegalStateException("station rail port axis mismatch at " + port.toShortString()
                    + ": expected " + required + ", found " + actual);
        }
    }

    /** Returns why a station cannot be placed here, or empty when the site is safe. */
    public static Optional<String> unsafeReason(ServerLevel level, RailwaySavedData data,
            ResourceLocation templateId, BlockPos station, Rotation rotation, UUID ignoredCandidateId) {
        return unsafeReason(level, data, templateId, station, rotation, true, ignoredCandidateId);
    }

    // Same as unsafeReason, but without checking the approach beyond the far port.
    static Optional<String> branchUnsafeReason(ServerLevel level, RailwaySavedData data,
            ResourceLocation templateId, BlockPos station, Rotation rotation, UUID ignoredCandidateId) {
        return unsafeReason(level, data, templateId, station, rotation, false, ignoredCandidateId);
    }

    /**
     * Runs the checks in a fixed order: station spacing, footprint, near approach, then the far
     * approach when requireFarExit is set. The first thrown message becomes the reason, so later
     * checks are skipped once one fails.
     */
    private static Optional<String> unsafeReason(ServerLevel level, RailwaySavedData data,
            ResourceLocation templateId, BlockPos station, Rotation rotation, boolean requireFarExit,
            UUID ignoredCandidateId) {
        Optional<StructureTemplate> template = level.getStructureManager().get(templateId);
        BlockPos origin = templateOrigin(station, rotation);
        // A missing template is not reported here; fallbackBounds supplies an estimated area, and
        // the missing template only fails later in placeAfterPreflight.
        BoundingBox bounds = template
                .map(value -> value.getBoundingBox(settings(rotation), origin))
                .orElseGet(() -> fallbackBounds(origin));
        try {
            rejectNearbyStation(level, data, bounds, ignoredCandidateId);
            preflight(level, bounds);
            preflightRailApproach(level, station, rotation);
            if (requireFarExit) {
                preflightRailApproach(level, StationGeometry.farPort(station, rotation),
                        StationGeometry.farOutwardStep(rotation));
            }
            return Optional.empty();
        } catch (RuntimeException rejected) {
            return Optional.of(rejected.getMessage());
        }
    }

    /**
     * Compares the proposed bounds against every other selected candidate, placed or not, so two
     * planned stations cannot claim overlapping space before either is built.
     */
    private static void rejectNearbyStation(ServerLevel level, RailwaySavedData data,
            BoundingBox proposed, UUID ignoredCandidateId) {
        for (StationCandidate existing : data.stationCandidates()) {
            if (!existing.selected() || existing.id().equals(ignoredCandidateId)) {
                continue;
            }
            Optional<StructureTemplate> template = level.getStructureManager().get(existing.template());
            BlockPos existingOrigin = templateOrigin(existing.stationPos(), existing.rotation());
            BoundingBox occupied = template
                    .map(value -> value.getBoundingBox(settings(existing.rotation()), existingOrigin))
                    .orElseGet(() -> fallbackBounds(existingOrigin));
            if (horizontallyTooClose(proposed, occupied, MIN_STATION_SEPARATION_BLOCKS)) {
                throw new IllegalStateException("station footprint is too close to selected station "
                        + existing.id() + " at " + existing.stationPos().toShortString());
            }
        }
    }

    /**
     * Inclusive overlap test on the X and Z ranges after widening by the gap; height is ignored.
     * Example with gap 16: first.maxX 100 and second.minX 110 give 116 >= 110, so the X ranges
     * count as close. Z must also overlap for a true result. A negative separation is clamped to
     * 0, which turns this into a plain overlap test.
     */
    static boolean horizontallyTooClose(BoundingBox first, BoundingBox second, int separation) {
        int gap = Math.max(0, separation);
        return first.minX() <= second.maxX() + gap
                && first.maxX() + gap >= second.minX()
                && first.minZ() <= second.maxZ() + gap
                && first.maxZ() + gap >= second.minZ();
    }

    /**
     * Placement, bounds checks and chunk checks all build their settings here, so the same
     * rotation always gives the same bounding box.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(true);
    }

    private static BlockPos templateOrigin(BlockPos station, Rotation rotation) {
        return StationGeometry.templateOrigin(station, rotation);
    }

    /**
     * Estimated box used when a template cannot be loaded. It is asymmetric around the origin:
     * with size 8 it spans origin-8 to origin+16 on X and Z (25 blocks) and from 2 below to 16
     * above the origin.
     */
    private static BoundingBox fallbackBounds(BlockPos origin) {
        int size = Config.STATION_PREVIEW_SIZE.get();
        return new BoundingBox(origin.getX() - size, origin.getY() - 2, origin.getZ() - size,
                origin.getX() + size * 2, origin.getY() + 16, origin.getZ() + size * 2);
    }

    private static int initialLoadRadius() {
        // At least 96 blocks. Example: clearance 40 and preview size 16 give 72, so 96 is used.
        return Math.max(96, StationGeometry.siteClearanceLength() + Config.STATION_PREVIEW_SIZE.get() * 2);
    }

    private static int explorationLoadRadius() {
        // Larger than initialLoadRadius, with a 128 floor and three preview sizes instead of two.
        return Math.max(128, StationGeometry.siteClearanceLength() + Config.STATION_PREVIEW_SIZE.get() * 3);
    }

    private static boolean withinBlockingGenerationRadius(ServerLevel level, BlockPos pos) {
        BlockPos spawn = level.getSharedSpawnPos();
        int radiusBlocks = Config.BLOCKING_GENERATION_RADIUS_CHUNKS.get() * 16;
        // Square test, not circular: with a radius of 4 chunks (64 blocks), an X offset of 64
        // passes and 65 fails.
        return Math.abs(pos.getX() - spawn.getX()) <= radiusBlocks
                && Math.abs(pos.getZ() - spawn.getZ()) <= radiusBlocks;
    }

    /**
     * Matches the wording of the preflight and approach messages for block entities, unbreakable
     * blocks and structures. Unloaded chunks, nearby stations and rail-port mismatches are not
     * relocated.
     */
    private static boolean isRelocatable(RuntimeException error) {
        String message = error.getMessage();
        return message != null && (message.contains("vanilla structure") || message.contains("block entity")
                || message.contains("unbreakable block"));
    }

    /**
     * Scans every block in the footprint. Chunk loading is checked per block before reading it.
     * Track blocks, track block entities, structure blocks and jigsaw blocks are allowed. Any
     * other block entity, any block with negative destroy speed and any position inside a
     * structure piece is rejected.
     */
    private static void preflight(ServerLevel level, BoundingBox bounds) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    cursor.set(x, y, z);
                    if (!level.hasChunk(x >> 4, z >> 4)) {
                        throw new IllegalStateException("station chunk is not loaded at " + cursor.toShortString());
                    }
                    BlockState state = level.getBlockState(cursor);
                    // Existing track blocks never block placement.
                    if (state.getBlock() instanceof ITrackBlock) {
                        continue;
                    }
                    BlockEntity entity = level.getBlockEntity(cursor);
                    if (entity != null) {
                        if (!(entity instanceof TrackBlockEntity) && !state.is(Blocks.STRUCTURE_BLOCK) && !state.is(Blocks.JIGSAW)) {
                            throw new IllegalStateException("station footprint intersects block entity "
                                    + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())
                                    + " in " + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                                    + " at " + cursor.toShortString());
                        }
                        // Allowed block entities skip the hardness and structure checks entirely.
                        continue;
                    }
                    if (state.getDestroySpeed(level, cursor) < 0f) {
                        throw new IllegalStateException("station footprint intersects unbreakable block at " + cursor.toShortString());
                    }
                    if (insideVanillaStructure(level, cursor)) {
                        throw new IllegalStateException("station footprint intersects vanilla structure at " + cursor.toShortString());
                    }
                }
            }
        }
    }

    private static void preflightRailApproach(ServerLevel level, BlockPos station, Rotation rotation) {
        preflightRailApproach(level, station, StationGeometry.outwardStep(rotation));
    }

    // Checks a rounded corridor volume along the outward approach, not a single centerline. Track block
    // entities are allowed; other block entities, unbreakable blocks, and vanilla structures are not.
    private static void preflightRailApproach(ServerLevel level, BlockPos station, BlockPos step) {
        int radius = Config.CORRIDOR_HALF_WIDTH.get();
        int radiusSquared = radius * radius + 1;
        int clearanceHeight = Config.TRAIN_CLEARANCE_HEIGHT.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int distance = 0; distance <= StationGeometry.siteClearanceLength(); distance++) {
            int centerX = station.getX() + step.getX() * distance;
            int centerZ = station.getZ() + step.getZ() * distance;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radiusSquared) {
                        continue;
                    }
                    for (int dy = -1; dy < clearanceHeight; dy++) {
                        cursor.set(centerX + dx, station.getY() + dy, centerZ + dz);
                        validateRailApproachBlock(level, cursor);
                    }
                }
            }
        }
    }

    /**
     * Stricter than the footprint check: track blocks without a block entity still face the
     * hardness and structure tests, and structure or jigsaw block entities are rejected here.
     */
    private static void validateRailApproachBlock(ServerLevel level, BlockPos.MutableBlockPos cursor) {
        if (!level.hasChunk(cursor.getX() >> 4, cursor.getZ() >> 4)) {
            throw new IllegalStateException("station railway approach chunk is not loaded at " + cursor.toShortString());
        }
        BlockState state = level.getBlockState(cursor);
        BlockEntity entity = level.getBlockEntity(cursor);
        if (entity != null && !(entity instanceof TrackBlockEntity)) {
            throw new IllegalStateException("station railway approach intersects block entity "
                    + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())
                    + " at " + cursor.toShortString());
        }
        if (state.getDestroySpeed(level, cursor) < 0f) {
            throw new IllegalStateException("station railway approach intersects unbreakable block at " + cursor.toShortString());
        }
        if (insideVanillaStructure(level, cursor)) {
            throw new IllegalStateException("station railway approach intersects vanilla structure at " + cursor.toShortString());
        }
    }

    /**
     * Registers the placed station's opposite template port as a track connection, links it to the
     * station anchor, and queues a short lead beyond it.
     */
    public static void activateFarThroughExit(ServerLevel level, RailwaySavedData data, UUID stationAnchorId) {
        // Does nothing for unknown or unplaced stations, so callers can invoke it on any anchor
        // id.
        StationCandidate candidate = data.stationCandidateForStation(stationAnchorId).orElse(null);
        if (candidate == null || !candidate.placed()) {
            return;
        }
        BlockPos farPort = StationGeometry.farPort(candidate.stationPos(), candidate.rotation());
        TrackShape expectedShape = StationGeometry.trackShape(candidate.rotation());
        BlockState farState = level.getBlockState(farPort);
        // The far port must already hold template track whose shape fits the rotation; otherwise
        // the station stays terminal and no anchor or edge is added.
        if (!(farState.getBlock() instanceof ITrackBlock) || !farState.hasProperty(TrackBlock.SHAPE)
                || !CreateTrackCompat.shapeSupports(farState.getValue(TrackBlock.SHAPE), expectedShape)) {
            Automaticrailwaygeneration.LOGGER.warn("Connected station {} cannot activate far port {} because its template track is missing or misaligned",
                    stationAnchorId, farPort.toShortString());
            return;
        }
        // Propagate the station's track span so both ports end up in one Create graph.
        BlockPos nearOutward = StationGeometry.outwardStep(candidate.rotation());
        // Walks from the station port opposite the near outward step for TEMPLATE_TRACK_LENGTH + 1
        // positions, propagating each, so that both ports can join one Create graph.
        for (int distance = 0; distance <= StationGeometry.TEMPLATE_TRACK_LENGTH; distance++) {
            BlockPos track = candidate.stationPos().offset(
                    -nearOutward.getX() * distance,
                    0,
                    -nearOutward.getZ() * distance);
            CreateTrackCompat.propagate(level, track);
        }
        // Without a shared graph, no far anchor or edge is created, which keeps hasThroughLead
        // false so ensurePlacedStationExits retries later.
        if (!CreateTrackCompat.shareCreateGraph(level, candidate.stationPos(), farPort)) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Connected station {} did not form one Create graph between ports {} and {}; retaining terminal mode",
                    stationAnchorId,
                    candidate.stationPos().toShortString(),
                    farPort.toShortString());
            return;
        }
        RailAnchor farAnchor = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, farPort));
        // The existence check keeps repeated activations from adding a second internal edge
        // between the same two anchors.
        if (!data.hasEdgeBetween(stationAnchorId, farAnchor.id())) {
            RailEdge internal = data.addEdge(RailEdge.create(stationAnchorId, farAnchor.id()));
            internal.orientFrom(stationAnchorId);
            // The internal edge is recorded as already built: a single straight run from the
            // station port to the far port, marked DONE, because the template supplied that track.
            internal.solved(new RailPlan(List.of(new TrackRun(
                    candidate.stationPos(), farPort, expectedShape, false, false)), List.of()));
            internal.state(EdgeState.DONE);
            data.changed();
        }
        LogGate.devInfo("Activated connected station {} far through-track frontier at {} axis={}",
                stationAnchorId, farPort.toShortString(), expectedShape);
        preExtendFarThroughTrack(level, data, stationAnchorId, farAnchor, candidate, expectedShape);
    }

    /**
     * Picks the longest straight run past the far port, trying 32, 24, 16 and 8 blocks, that
     * passes the corridor preflight. It then records it as a solved edge from the far anchor.
     * Example: if 32 and 24 fail and 16 passes, the end is the far port plus 16 steps.
     */
    private static void preExtendFarThroughTrack(ServerLevel level, RailwaySavedData data,
            UUID stationAnchorId, RailAnchor farAnchor, StationCandidate candidate, TrackShape shape) {
        BlockPos step = StationGeometry.farOutwardStep(candidate.rotation());
        RailPlan plan = null;
        BlockPos end = null;
        int selectedLength = 0;
        // Holds the most recent preflight message so the warning can say why even the 8-block run
        // failed.
        String lastBlockedReason = "no safe prefix";
        for (int length : new int[] {THROUGH_TRACK_PREEXTENSION, 24, 16, 8}) {
            BlockPos candidateEnd = farAnchor.pos().offset(step.getX() * length, 0, step.getZ() * length);
            RailPlan candidatePlan = new RailPlan(List.of(new TrackRun(
                    farAnchor.pos(), candidateEnd, shape, false, false)), List.of());
            try {
                RailCorridorPreparer.preflight(level, candidatePlan);
                plan = candidatePlan;
                end = candidateEnd;
                selectedLength = length;
                break;
            } catch (RuntimeException blocked) {
                lastBlockedReason = blocked.getMessage();
            }
        }
        if (plan == null || end == null) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Connected station {} kept its verified far port {} because even an 8-block safe pre-extension was unavailable: {}",
                    stationAnchorId, farAnchor.pos().toShortString(), lastBlockedReason);
            return;
        }
        BlockPos selectedEnd = end;
        RailAnchor existingEnd = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.TRACK_CONNECTION)
                .filter(anchor -> anchor.pos().equals(selectedEnd))
                .findFirst()
                .orElse(null);
        // An existing anchor at the chosen end that is already linked to the far anchor means the
        // lead was queued earlier, so nothing is added.
        if (existingEnd != null && data.hasEdgeBetween(farAnchor.id(), existingEnd.id())) {
            return;
        }
        try {
            RailAnchor endAnchor = existingEnd != null
                    ? existingEnd
                    : data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, end));
            // Unlike the internal edge, this edge is solved but not set to DONE here, so its state
            // is left for materialization.
            RailEdge extension = data.addEdge(RailEdge.create(farAnchor.id(), endAnchor.id()));
            extension.orientFrom(farAnchor.id());
            extension.solved(plan);
            data.changed();
            LogGate.devInfo("Queued station {} through-track lead of {} blocks to {}; materialization will honor per-tick budgets before long-range growth continues",
                    stationAnchorId, selectedLength, end.toShortString());
        } catch (RuntimeException blocked) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Connected station {} kept its verified far port {} but failed while queuing the selected {}-block lead: {}",
                    stationAnchorId, farAnchor.pos().toShortString(), selectedLength, blocked.getMessage());
        }
    }

    /**
     * For each footprint column, starts one block below the footprint and walks down at most
     * MAX_PILLAR_DEPTH blocks while above the minimum build height. It replaces air, fluids and
     * replaceable blocks with dirt. A column stops at the first solid non-replaceable block, block
     * entity or unbreakable block. Example: three air blocks above stone give three dirt blocks.
     */
    private static void fillDirtFoundation(ServerLevel level, BoundingBox bounds) {
        int placed = 0;
        int maxDepth = Config.MAX_PILLAR_DEPTH.get();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, bounds.minY() - 1, z);
                for (int depth = 0; depth < maxDepth && cursor.getY() > level.getMinBuildHeight(); depth++) {
                    BlockState support = level.getBlockState(cursor);
                    // A block holding fluid never breaks the loop, so water or lava under the
                    // footprint is filled with dirt.
                    if (!support.isAir() && support.getFluidState().isEmpty() && !support.canBeReplaced()) {
                        break;
                    }
                    if (level.getBlockEntity(cursor) != null || support.getDestroySpeed(level, cursor) < 0f) {
                        break;
                    }
                    level.setBlock(cursor, Blocks.DIRT.defaultBlockState(), UPDATE_FLAGS);
                    placed++;
                    cursor.move(Direction.DOWN);
                }
            }
        }
        if (placed > 0) {
            LogGate.devInfo("Filled {} dirt foundation block(s) below station footprint {}..{}",
                    placed,
                    new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()).toShortString(),
                    new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()).toShortString());
        }
    }

    /**
     * Covers only placed candidates whose template loads; unlike the preflight paths it uses no
     * fallback box. Returns an unmodifiable copy.
     */
    public static List<BoundingBox> placedStationBounds(ServerLevel level) {
        List<BoundingBox> result = new ArrayList<>();
        RailwaySavedData data = RailwaySavedData.get(level);
        for (StationCandidate candidate : data.stationCandidates()) {
            if (!candidate.placed()) {
                continue;
            }
            level.getStructureManager()
                    .get(candidate.template())
                    .ifPresent(template -> {
                        BlockPos origin = templateOrigin(candidate.stationPos(), candidate.rotation());
                        result.add(template.getBoundingBox(settings(candidate.rotation()), origin));
                    });
        }
        return List.copyOf(result);
    }

    /**
     * The broad hasAnyStructureAt check runs first. A position then counts only if a structure
     * piece actually covers it and the found start is valid.
     */
    private static boolean insideVanillaStructure(ServerLevel level, BlockPos pos) {
        return level.structureManager().hasAnyStructureAt(pos)
                && level.structureManager()
                .getStructureWithPieceAt(pos, holder -> true)
                .isValid();
    }
}
