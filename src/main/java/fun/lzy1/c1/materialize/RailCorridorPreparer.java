/*
 * Clears and reinforces the space a planned railway will occupy, in two phases that share the same
 * geometry helpers. Preflight walks every straight piece and then every curve through a resumable
 * cursor, throwing on unloaded chunks, existing track it cannot join, structure pieces, protected
 * block entities and unbreakable blocks, without changing the world. The prepare methods then
 * clear a disk-shaped loading gauge around each center, lay a stone-brick deck, glaze underwater
 * sections, add glowstone in enclosed stretches and drop bridge pillars to solid ground. Disk
 * offsets per radius and rasterised curve centers per blueprint are cached in static maps shared
 * by both phases.
 */
package fun.lzy1.c1.materialize;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.station.StationPlacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class RailCorridorPreparer {
    /**
     * Caps how many positions the tree flood fill may visit before it stops, whether or not those
     * positions turned out to be tree blocks.
     */
    private static final int MAX_TREE_BLOCKS = 512;
    /**
     * Lights go on every sixteenth piece or curve center, counted by the index passed in, and only
     * where that center is underwater or roofed over.
     */
    private static final int LIGHT_SPACING = 16;
    /**
     * Flag value passed unchanged to every block write in this class.
     */
    private static final int UPDATE_FLAGS = 35;
    /**
     * Per-radius cache of the disk offsets from diskOffsets(int); the concurrent map lets several
     * threads share the lists built by computeIfAbsent.
     */
    private static final Map<Integer, List<Offset>> DISK_OFFSETS = new ConcurrentHashMap<>();
    /**
     * Weak keys let a blueprint's cached centers go away once nothing else holds the blueprint;
     * the synchronized wrapper guards the get and put in curveCenters.
     */
    private static final Map<CurveBlueprint, Set<BlockPos>> CURVE_CENTERS = Collections.synchronizedMap(new WeakHashMap<>());

    private RailCorridorPreparer() {
    }

    /**
     * Runs a whole preflight in one call by giving each step unlimited center and time budgets, so
     * it returns only when the cursor is complete or a validation throws.
     */
    public static int preflight(ServerLevel level, RailPlan plan) {
        long started = System.nanoTime();
        PreflightCursor cursor = beginPreflight(plan);
        while (!cursor.complete()) {
            preflightStep(level, cursor, Integer.MAX_VALUE, Long.MAX_VALUE);
        }
        LogGate.devInfo("Railway preflight checked {} center(s) in {} ms", cursor.checkedCenters(),
            (System.nanoTime() - started) / 1_000_000L);
        return cursor.checkedCenters();
    }

    public static PreflightCursor beginPreflight(RailPlan plan) {
        return new PreflightCursor(plan);
    }

    /**
     * Advances the cursor by up to maxCenters centers or until maxNanos have passed, and always
     * performs at least one operation so a zero or negative budget still makes progress. Straight
     * pieces are drained first; each curve then takes one operation for its occupancy check and
     * one per center, and the curve's own centers are snapshotted into the cursor so the list
     * order stays fixed between calls.
     */
    public static PreflightStep preflightStep(
        ServerLevel level, PreflightCursor cursor, int maxCenters, long maxNanos
    ) {
        // A maxCenters of 0 or less is treated as 1.
        int centerBudget = Math.max(1, maxCenters);
        long started = System.nanoTime();
        int checkedThisStep = 0;
        int operationsThisStep = 0;
        // The first clause lets the loop run once even when both budgets are already spent, since
        // operationsThisStep starts at zero.
        while (!cursor.complete() && (operationsThisStep <= 0 ||
            (checkedThisStep < centerBudget && System.nanoTime() - started < maxNanos))) {
            if (cursor.nextPiece < cursor.plan.pieceCount()) {
                TrackPiece piece = cursor.plan.pieceAt(cursor.nextPiece++);
                validateTrackCenter(level, piece);
                preflightCenter(level, piece.pos(), diskOffsets());
                cursor.checkedCenters++;
                checkedThisStep++;
                operationsThisStep++;
                continue;
            }
            // Reached only after all pieces are done; complete() above guarantees nextCurve is
            // still a valid index here.
            CurveBlueprint curve = cursor.plan.curves().get(cursor.nextCurve);
            if (!cursor.curveOccupancyValidated) {
                validateCurveFakeTrackPositions(level, curve);
                cursor.curveOccupancyValidated = true;
                // Copying into a list gives the set a stable iteration order, which matters
                // because nextCurveCenter indexes into it across separate calls.
                cursor.curveCenters = List.copyOf(curveCenters(curve));
                operationsThisStep++;
                continue;
            }
            if (cursor.nextCurveCenter < cursor.curveCenters.size()) {
                BlockPos center = cursor.curveCenters.get(cursor.nextCurveCenter++);
                preflightCenter(level, center, curveDiskOffsets(curve));
                cursor.checkedCenters++;
                checkedThisStep++;
                operationsThisStep++;
                continue;
            }
            // All centers of this curve are checked, so the cursor moves to the next curve and
            // resets its per-curve state.
            cursor.nextCurve++;
            cursor.nextCurveCenter = 0;
            cursor.curveOccupancyValidated = false;
            cursor.curveCenters = List.of();
        }
        return new PreflightStep(
            cursor.complete(), checkedThisStep, cursor.checkedCenters, System.nanoTime() - started);
    }

    /**
     * Checks every block Create would occupy with fake track for this curve: the rasterised cells
     * sit one block above their floored height, relative to the connection's first block-entity
     * position. Any existing track or fake track there is a conflict, and each cell must also pass
     * the centerline clearance rules.
     */
    private static void validateCurveFakeTrackPositions(ServerLevel level, CurveBlueprint curve) {
        BezierConnection connection = CreateTrackCompat.buildConnection(curve);
        for (Map.Entry<Pair<Integer, Integer>, Double> entry : connection.rasterise().entrySet()) {
            BlockPos pos = new BlockPos(entry.getKey().getFirst(), Mth.floor(entry.getValue()),
                entry.getKey().getSecond()).offset(connection.bePositions.getFirst()).above();
            if (!CreateTrackCompat.isChunkLoaded(level, pos)) {
                throw new CreateTrackCompat.ChunkUnavailableException(pos);
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
                throw new IllegalArgumentException(
                    "Create curve occupancy intersects existing track at " + pos.toShortString());
            }
            validateClearable(level, pos, state, true);
        }
    }

    /**
     * Rejects a centerline that lands on a Create curve's fake track, or on a track block whose
     * shape is missing or cannot carry the shape this piece needs; any other block is left for the
     * clearance checks.
     */
    private static void validateTrackCenter(ServerLevel level, TrackPiece piece) {
        BlockPos pos = piece.pos();
        BlockState state = level.getBlockState(pos);
        if (AllBlocks.FAKE_TRACK.has(state)) {
            throw new IllegalArgumentException(
                "railway centerline intersects existing Create curve at " + pos.toShortString());
        }
        if (state.getBlock() instanceof ITrackBlock &&
            (!state.hasProperty(TrackBlock.SHAPE) ||
                !CreateTrackCompat.shapeSupports(state.getValue(TrackBlock.SHAPE), piece.shape()))) {
            throw new IllegalArgumentException(
                "railway centerline intersects incompatible existing track at " + pos.toShortString() +
                    " (existing=" + state + ", required=" + piece.shape() + ")");
        }
    }

    /**
     * For each column in the disk the block at dy -1 must accept a deck and the blocks from track
     * level up to one below the clearance height must be clearable. With a clearance height of 4
     * that is dy -1, 0, 1, 2 and 3. The scan then keeps going up through any falling blocks
     * stacked on the gauge, since clearing them is part of preparation.
     */
    private static void preflightCenter(ServerLevel level, BlockPos center, List<Offset> offsets) {
        int height = Config.TRAIN_CLEARANCE_HEIGHT.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Offset offset : offsets) {
            // Only the column under the track itself applies the stricter block-entity rule in
            // validateClearable.
            boolean centerline = offset.dx() == 0 && offset.dz() == 0;
            for (int dy = -1; dy < height; dy++) {
                cursor.set(center.getX() + offset.dx(), center.getY() + dy, center.getZ() + offset.dz());
                if (!CreateTrackCompat.isChunkLoaded(level, cursor)) {
                    throw new CreateTrackCompat.ChunkUnavailableException(cursor.immutable());
                }
                BlockState state = level.getBlockState(cursor);
                if (dy == -1) {
                    validateDeckReplaceable(level, cursor, state);
                } else {
                    validateClearable(level, cursor, state, centerline);
                }
            }
            // The mutable cursor is left at the top gauge block by the inner loop, so this
            // continues directly above it and stops at the first non-falling block or one below
            // the build limit.
            while (cursor.getY() < level.getMaxBuildHeight() - 1) {
                cursor.move(Direction.UP);
                BlockState state = level.getBlockState(cursor);
                if (!(state.getBlock() instanceof FallingBlock)) {
                    break;
                }
                // Falling blocks stacked above the gauge will be cleared too, so they must be clearable.
                validateClearable(level, cursor, state, false);
            }
        }
    }

    /**
     * Mirrors placeDeck: positions that placeDeck would leave alone return early, and a position
     * it would skip because of a block entity or unbreakable block throws here instead, so
     * preflight fails before any block is changed. Structure pieces are rejected before those
     * cases even when the block is air.
     */
    private static void validateDeckReplaceable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
            return;
        }
        if (insideStructurePiece(level, pos)) {
            throw new IllegalArgumentException(
                "railway deck intersects generated structure at " + pos.toShortString());
        }
        // Air, an existing deck and any dry block with a sturdy top need no work; waterlogged
        // blocks fall through to the checks below.
        if (state.isAir() || state.is(Blocks.STONE_BRICKS) ||
            (state.getFluidState().isEmpty() && state.isFaceSturdy(level, pos, Direction.UP))) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            throw new IllegalArgumentException("railway deck intersects protected block entity " +
                blockEntity.getType() + " at " + pos.toShortString());
        }
        if (state.getDestroySpeed(level, pos) < 0f) {
            throw new IllegalArgumentException("railway deck intersects unbreakable block " +
                state + " at " + pos.toShortString());
        }
    }

    /**
     * Existing track and fake track always pass; otherwise a structure piece throws even for air,
     * because the structure check runs before the air check. Off the centerline, block entities
     * are accepted here and are later counted as protected by clearColumn rather than removed.
     */
    private static void validateClearable(
        ServerLevel level, BlockPos pos, BlockState state, boolean centerline
    ) {
        if (state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
            return;
        }
        if (insideStructurePiece(level, pos)) {
            throw new IllegalArgumentException(
                "railway loading gauge intersects generated structure at " + pos.toShortString());
        }
        if (state.isAir()) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Only the centerline column rejects block entities other than track block entities.
        if (centerline && blockEntity != null && !(blockEntity instanceof TrackBlockEntity)) {
            throw new IllegalArgumentException("railway centerline intersects protected block entity " +
                blockEntity.getType() + " at " + pos.toShortString());
        }
        if (state.getDestroySpeed(level, pos) < 0f) {
            throw new IllegalArgumentException("railway route intersects unbreakable block " +
                state + " at " + pos.toShortString());
        }
    }

    /**
     * Prepares one straight piece: clears and decks its disk, seals it if water was present,
     * lights it if enclosed and adds a pillar on the configured spacing. The underwater and sky
     * checks run before clearing, because clearing replaces fluid blocks in the gauge with air and
     * the water test would then miss them.
     */
    public static Result prepareTrack(ServerLevel level, TrackPiece piece, int pieceIndex) {
        List<BoundingBox> stationBounds = StationPlacer.placedStationBounds(level);
        boolean underwater = isUnderwater(level, piece.pos());
        // A center counts as a tunnel when the block at the clearance height has no sky access;
        // underwater centers are never also treated as tunnels.
        boolean tunnel = !underwater && !level.canSeeSky(
            piece.pos().above(Config.TRAIN_CLEARANCE_HEIGHT.get()));
        Result result = prepareCenter(level, piece.pos(), diskOffsets(), stationBounds);
        if (underwater) {
            sealUnderwater(level, piece.pos(), Config.CORRIDOR_HALF_WIDTH.get());
        }
        // Index 0, 16, 32 and so on get lights; an index of 5 does not.
        if ((underwater || tunnel) && pieceIndex % LIGHT_SPACING == 0) {
            installLighting(level, piece.pos(), piece.shape());
        }
        // Pillars are tried on every piece whose index is a multiple of the spacing, whether or
        // not the section is over a gap; buildPillarIfNeeded decides that.
        if (pieceIndex % Config.BRIDGE_PILLAR_SPACING.get() == 0) {
            result = result.plus(buildPillarIfNeeded(level, piece.pos(), piece.shape()));
        }
        return result;
    }

    /**
     * Prepares every center of a curve using the curve's own corridor radius, then clears the
     * whole footprint a second time and only then places the lights, so no later step in this
     * method can remove them. Centers inside placed station bounds are skipped but still consume
     * an index, which keeps the light and pillar spacing tied to position along the sorted list.
     */
    public static Result prepareCurve(ServerLevel level, CurveBlueprint blueprint) {
        Result result = Result.EMPTY;
        Set<BlockPos> curveCenters = curveCenters(blueprint);
        // Centers are sorted by horizontal distance from the curve start, with X, Z and Y as
        // tie-breakers, so the order is the same on every run even though the cached set has no
        // defined order.
        List<BlockPos> orderedCenters = curveCenters.stream()
            .sorted(Comparator.comparingLong((BlockPos center) ->
                    horizontalDistanceSquared(blueprint.first(), center))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ)
                .thenComparingInt(Vec3i::getY))
            .toList();
        List<Offset> curveOffsets = curveDiskOffsets(blueprint);
        int curveRadius = curveCorridorRadius(blueprint);
        List<BoundingBox> stationBounds = StationPlacer.placedStationBounds(level);
        List<BlockPos> lightingCenters = new ArrayList<>();
        // Every center is checked before any is cleared, because clearing one center also drains
        // the gauge of the centers next to it.
        Set<BlockPos> underwaterCenters = new HashSet<>();
        for (BlockPos center : orderedCenters) {
            if (isUnderwater(level, center)) {
                underwaterCenters.add(center);
            }
        }
        int centerIndex = 0;
        // centerIndex is the center's place in the sorted list, so a skipped station center still
        // shifts which later centers fall on the light and pillar spacing.
        for (BlockPos center : orderedCenters) {
            if (insideAny(center, stationBounds)) {
                centerIndex++;
                continue;
            }
            boolean underwater = underwaterCenters.contains(center);
            boolean tunnel = !underwater && !level.canSeeSky(
                center.above(Config.TRAIN_CLEARANCE_HEIGHT.get()));
            result = result.plus(prepareCenter(level, center, curveOffsets, stationBounds));
            if (underwater) {
                sealUnderwater(level, center, curveRadius);
            }
            if ((underwater || tunnel) && centerIndex % LIGHT_SPACING == 0) {
                lightingCenters.add(center);
            }
            // The post-increment tests the current index and advances it in one step; with a
            // spacing of 8, indices 0, 8 and 16 try a pillar.
            if (centerIndex++ % Config.BRIDGE_PILLAR_SPACING.get() == 0) {
                // Curve centers have no single track shape, so NONE makes the pillar search try
                // candidates along both horizontal axes.
                result = result.plus(buildPillarIfNeeded(level, center, TrackShape.NONE));
            }
        }
        // Clear the whole curve footprint once more after the sealing and pillar pass.
        for (BlockPos center : orderedCenters) {
            for (Offset offset : curveOffsets) {
                // This pass clears only; it places no deck.
                result = result.plus(clearColumn(level, center.offset(offset.dx(), 0, offset.dz()),
                    offset.dx() == 0 && offset.dz() == 0, stationBounds));
            }
        }
        for (BlockPos center : lightingCenters) {
            installCurveLighting(level, center, curveCenters, curveRadius);
        }
        return result;
    }

    /**
     * Fails fast if the center's own chunk is not loaded, then clears each column of the disk and
     * lays its deck, summing the counts from both.
     */
    private static Result prepareCenter(
        ServerLevel level, BlockPos center, List<Offset> offsets, List<BoundingBox> stationBounds
    ) {
        if (!CreateTrackCompat.isChunkLoaded(level, center)) {
            throw new CreateTrackCompat.ChunkUnavailableException(center);
        }
        Result result = Result.EMPTY;
        for (Offset offset : offsets) {
            BlockPos column = center.offset(offset.dx(), 0, offset.dz());
            // A column counts as centerline only at offset 0,0, which diskOffsets always includes
            // for a non-negative radius.
            result = result.plus(clearColumn(level, column, offset.dx() == 0 && offset.dz() == 0, stationBounds));
            result = result.plus(placeDeck(level, column, stationBounds));
        }
        return result;
    }

    /**
     * Clears from track level up to one below the clearance height, then any stack of falling
     * blocks directly above, skipping station cells. Logs start a whole-tree removal, after which
     * the cell is read again because the tree pass may already have emptied it. Cells that cannot
     * be cleared are counted as protected rather than treated as errors.
     */
    private static Result clearColumn(
        ServerLevel level, BlockPos trackLevel, boolean centerline, List<BoundingBox> stationBounds
    ) {
        int cleared = 0;
        int trees = 0;
        int protectedBlocks = 0;
        int height = Config.TRAIN_CLEARANCE_HEIGHT.get();
        for (int dy = 0; dy < height; dy++) {
            BlockPos pos = trackLevel.above(dy);
            if (insideAny(pos, stationBounds)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Air and track need no work and count as neither cleared nor protected.
            if (state.isAir() || state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
                continue;
            }
            if (state.is(BlockTags.LOGS)) {
                TreeResult tree = removeTree(level, pos, stationBounds);
                cleared += tree.removed();
                trees += tree.trees();
                state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
            }
            if (clearReplaceableObstacle(level, pos, state, centerline, stationBounds)) {
                cleared++;
            } else {
                protectedBlocks++;
            }
        }
        // Starts just above the gauge; the loop stops at the build limit, at the first non-falling
        // block, at a station cell, or at the first falling block that cannot be cleared.
        BlockPos cursor = trackLevel.above(height);
        while (cursor.getY() < level.getMaxBuildHeight() &&
            level.getBlockState(cursor).getBlock() instanceof FallingBlock &&
            !insideAny(cursor, stationBounds)) {
            BlockState state = level.getBlockState(cursor);
            if (!clearReplaceableObstacle(level, cursor, state, centerline, stationBounds)) {
                protectedBlocks++;
                break;
            }
            cleared++;
            cursor = cursor.above();
        }
        return new Result(cleared, 0, trees, protectedBlocks);
    }

    /**
     * Sets the block to air and returns true only when it is outside station bounds, has no block
     * entity and passes canClearForRailway; the centerline flag is accepted but not read here.
     */
    private static boolean clearReplaceableObstacle(
        ServerLevel level, BlockPos pos, BlockState state, boolean centerline, List<BoundingBox> stationBounds
    ) {
        if (insideAny(pos, stationBounds)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            return false;
        }
        if (!canClearForRailway(level, pos, state)) {
            return false;
        }
        RailwayWorldEditMetrics.setBlock(level, pos, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS);
        return true;
    }

    /**
     * Returns true for air and track without touching them, false for structure blocks, and
     * otherwise true only if the block is breakable or carries a track block entity. For example
     * an unbreakable block gives a negative destroy speed and is refused.
     */
    private static boolean canClearForRailway(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
            return true;
        }
        // Never erase blocks that belong to a generated structure piece.
        if (insideStructurePiece(level, pos)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            return blockEntity instanceof TrackBlockEntity || state.getDestroySpeed(level, pos) >= 0f;
        }
        return state.getDestroySpeed(level, pos) >= 0f;
    }

    /**
     * The cheap any-structure test runs first; the piece lookup then confirms the position falls
     * inside an actual piece of any structure, since the predicate accepts every structure.
     */
    private static boolean insideStructurePiece(ServerLevel level, BlockPos pos) {
        return level.structureManager().hasAnyStructureAt(pos) &&
            level.structureManager().getStructureWithPieceAt(pos, holder -> true).isValid();
    }

    /**
     * Maps each rasterised cell of the curve to a block position relative to the curve's first
     * point. When both ends share a height every center keeps that height; otherwise each center
     * takes the floored rasterised height added to the start height. The immutable result is
     * cached for the blueprint, so later calls for the same blueprint return the same set.
     */
    public static Set<BlockPos> curveCenters(CurveBlueprint curve) {
        Set<BlockPos> cached = CURVE_CENTERS.get(curve);
        if (cached != null) {
            return cached;
        }
        BezierConnection connection = CreateTrackCompat.buildConnection(curve);
        int baseY = curve.first().getY();
        boolean horizontal = curve.first().getY() == curve.second().getY();
        Set<BlockPos> centers = new HashSet<>();
        for (Map.Entry<Pair<Integer, Integer>, Double> entry : connection.rasterise().entrySet()) {
            int y = horizontal ? baseY : baseY + Mth.floor(entry.getValue());
            centers.add(new BlockPos(
                curve.first().getX() + entry.getKey().getFirst(),
                y,
                curve.first().getZ() + entry.getKey().getSecond()
            ));
        }
        Set<BlockPos> immutable = Set.copyOf(centers);
        CURVE_CENTERS.put(curve, immutable);
        return immutable;
    }

    /**
     * Flood-fills log and leaf blocks from the seed through six neighbours inside a box reaching
     * TREE_CLEAR_RADIUS sideways, 4 down and 16 up, skipping unloaded, station and structure
     * positions. Leaves are removed before logs, and each block is read again before removal so
     * only cells still holding leaves or logs are changed. Any non-empty result counts as one
     * tree.
     */
    private static TreeResult removeTree(ServerLevel level, BlockPos trunkSeed, List<BoundingBox> stationBounds) {
        int radius = Config.TREE_CLEAR_RADIUS.get();
        BlockPos min = trunkSeed.offset(-radius, -4, -radius);
        BlockPos max = trunkSeed.offset(radius, 16, radius);
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> treeBlocks = new HashSet<>();
        open.add(trunkSeed);
        // The breadth-first search is bounded by TREE_CLEAR_RADIUS horizontally, 4 blocks down and
        // 16 blocks up. It stops after 512 visited positions, and rejected positions also count
        // toward that limit. Blocks of a generated structure piece are never part of a tree.
        while (!open.isEmpty() && visited.size() < MAX_TREE_BLOCKS) {
            BlockPos pos = open.removeFirst();
            // visited.add is evaluated first so each position is tested once, even when it is then
            // rejected by the bounds or world checks.
            if (!visited.add(pos) || pos.getX() < min.getX() || pos.getX() > max.getX() ||
                pos.getY() < min.getY() || pos.getY() > max.getY() ||
                pos.getZ() < min.getZ() || pos.getZ() > max.getZ() ||
                !CreateTrackCompat.isChunkLoaded(level, pos) || insideAny(pos, stationBounds) ||
                insideStructurePiece(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)) {
                continue;
            }
            // Stored immutably because the set outlives this loop and is read again in the removal
            // passes.
            treeBlocks.add(pos.immutable());
            for (Direction direction : Direction.values()) {
                open.addLast(pos.relative(direction));
            }
        }
        treeBlocks.stream()
            .filter(pos -> level.getBlockState(pos).is(BlockTags.LEAVES))
            .forEach(pos -> RailwayWorldEditMetrics.setBlock(
                level, pos, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS));
        treeBlocks.stream()
            .filter(pos -> level.getBlockState(pos).is(BlockTags.LOGS))
            .forEach(pos -> RailwayWorldEditMetrics.setBlock(
                level, pos, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS));
        return new TreeResult(treeBlocks.size(), treeBlocks.isEmpty() ? 0 : 1);
    }

    /**
     * Lays stone bricks one block below track level only where there is no station cell, deck,
     * track, sturdy dry floor, block entity or unbreakable block; any skip returns an empty result
     * rather than counting a protected block.
     */
    private static Result placeDeck(ServerLevel level, BlockPos trackLevel, List<BoundingBox> stationBounds) {
        BlockPos deckPos = trackLevel.below();
        if (insideAny(deckPos, stationBounds)) {
            return Result.EMPTY;
        }
        BlockState existing = level.getBlockState(deckPos);
        if (existing.is(Blocks.STONE_BRICKS)) {
            return Result.EMPTY;
        }
        if (existing.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(existing)) {
            return Result.EMPTY;
        }
        if (existing.getFluidState().isEmpty() && existing.isFaceSturdy(level, deckPos, Direction.UP)) {
            return Result.EMPTY;
        }
        if (level.getBlockEntity(deckPos) != null || existing.getDestroySpeed(level, deckPos) < 0f) {
            return Result.EMPTY;
        }
        RailwayWorldEditMetrics.setBlock(level, deckPos, Blocks.STONE_BRICKS.defaultBlockState(), UPDATE_FLAGS);
        return new Result(0, 1, 0, 0);
    }

    /**
     * Tries the center column and then side offsets until one column scans READY, fills its open
     * cells with stone bricks and reports them as foundation blocks. If any candidate reaches
     * sturdy ground directly below the deck, no pillar is built at all. When every candidate
     * fails, the center column's status chooses the log message.
     */
    private static Result buildPillarIfNeeded(
        ServerLevel level, BlockPos trackLevel, TrackShape upperTrackShape
    ) {
        PillarScan centerScan = null;
        for (BlockPos offset : pillarCandidateOffsets(
            upperTrackShape, Config.CORRIDOR_HALF_WIDTH.get())) {
            BlockPos candidateTrackLevel = trackLevel.offset(offset);
            PillarScan scan = scanPillar(level, candidateTrackLevel);
            if (offset.equals(BlockPos.ZERO)) {
                centerScan = scan;
            }
            // NOT_NEEDED at any candidate ends the search, including a side candidate found after
            // an unsafe center.
            if (scan.status() == PillarStatus.NOT_NEEDED) {
                return Result.EMPTY;
            }
            if (scan.status() != PillarStatus.READY) {
                continue;
            }
            for (BlockPos pos : scan.openCells()) {
                RailwayWorldEditMetrics.setBlock(level, pos, Blocks.STONE_BRICKS.defaultBlockState(), UPDATE_FLAGS);
            }
            if (!offset.equals(BlockPos.ZERO)) {
                LogGate.devInfo(
                    "Relocated bridge pillar near {} by offset {},{} because its center column was unsafe ({})",
                    trackLevel.toShortString(), offset.getX(), offset.getZ(),
                    centerScan == null ? "unknown" : centerScan.status().description
                );
            }
            return new Result(0, scan.openCells().size(), 0, 0);
        }
        // centerScan is set on the first iteration because the candidate list always starts with
        // ZERO.
        if (centerScan != null && centerScan.status() == PillarStatus.RAILWAY_CONFLICT) {
            LogGate.devWarn(
                "Skipped bridge pillar at {} because every candidate column would enter another railway loading gauge (nearest rail={})",
                trackLevel.toShortString(),
                centerScan.conflictPos() == null ? "unknown" : centerScan.conflictPos().toShortString());
        } else if (centerScan != null && centerScan.status() == PillarStatus.TOO_DEEP) {
            LogGate.devInfo("Skipped bridge pillar at {} because no foundation was found within {} blocks (worldMinY={})",
                trackLevel.toShortString(), effectivePillarDepth(level, trackLevel),
                level.getMinBuildHeight());
        }
        return Result.EMPTY;
    }

    /**
     * Offsets run across the track: XO track takes offsets along Z, ZO track along X, and any
     * other shape both axes. For XO with radius 2 the list is 0, +1 and -1 on Z, then +2 and -2 on
     * Z. A negative radius gives only the zero offset.
     */
    static List<BlockPos> pillarCandidateOffsets(TrackShape shape, int radius) {
        int limit = Math.max(0, radius);
        ArrayList<BlockPos> offsets = new ArrayList<>(1 + limit * 4);
        offsets.add(BlockPos.ZERO);
        for (int distance = 1; distance <= limit; distance++) {
            if (shape == TrackShape.XO) {
                offsets.add(new BlockPos(0, 0, distance));
                offsets.add(new BlockPos(0, 0, -distance));
            } else if (shape == TrackShape.ZO) {
                offsets.add(new BlockPos(distance, 0, 0));
                offsets.add(new BlockPos(-distance, 0, 0));
            } else {
                offsets.add(new BlockPos(distance, 0, 0));
                offsets.add(new BlockPos(-distance, 0, 0));
                offsets.add(new BlockPos(0, 0, distance));
                offsets.add(new BlockPos(0, 0, -distance));
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Scans straight down from two below track level, which is the first cell under the deck,
     * collecting air or replaceable fluid cells until it meets a sturdy-topped block. The scan
     * fails on an unloaded chunk, any track within the railway radius at a scanned level, a
     * structure piece, a block entity, a non-sturdy solid block, or running past the depth limit.
     */
    private static PillarScan scanPillar(ServerLevel level, BlockPos trackLevel) {
        int maxDepth = effectivePillarDepth(level, trackLevel);
        int railwayRadius = Config.CORRIDOR_HALF_WIDTH.get();
        // The capacity hint is capped at 256 so a large configured depth does not preallocate a
        // large array.
        ArrayList<BlockPos> openCells = new ArrayList<>(Math.min(maxDepth, 256));
        BlockPos cursor = trackLevel.below(2);
        // Only the starting level is checked for unloaded neighbours; deeper levels check the
        // column's own chunk in the loop below.
        BlockPos unloaded = unloadedPillarNeighbor(level, cursor, railwayRadius);
        if (unloaded != null) {
            return new PillarScan(PillarStatus.UNLOADED, List.of(), unloaded);
        }
        for (int depth = 0; depth < maxDepth && cursor.getY() >= level.getMinBuildHeight();
             cursor = cursor.below(), depth++) {
            if (!CreateTrackCompat.isChunkLoaded(level, cursor)) {
                return new PillarScan(PillarStatus.UNLOADED, List.of(), cursor);
            }
            BlockPos railway = railwayNear(level, cursor, railwayRadius);
            if (railway != null) {
                return new PillarScan(PillarStatus.RAILWAY_CONFLICT, List.of(), railway);
            }
            if (insideStructurePiece(level, cursor)) {
                return new PillarScan(PillarStatus.BLOCKED, List.of(), cursor);
            }
            BlockState state = level.getBlockState(cursor);
            if (level.getBlockEntity(cursor) != null) {
                return new PillarScan(PillarStatus.BLOCKED, List.of(), cursor);
            }
            // A cell is open if it is air or holds a fluid and can be replaced, so waterlogged
            // solid blocks are not open.
            boolean open = state.isAir() || (!state.getFluidState().isEmpty() && state.canBeReplaced());
            if (!open) {
                if (state.isFaceSturdy(level, cursor, Direction.UP)) {
                    // Solid ground right under the deck with nothing to fill means no pillar is
                    // needed at this column.
                    return openCells.isEmpty()
                        ? new PillarScan(PillarStatus.NOT_NEEDED, List.of(), cursor)
                        : new PillarScan(PillarStatus.READY, List.copyOf(openCells), cursor);
                }
                return new PillarScan(PillarStatus.BLOCKED, List.of(), cursor);
            }
            openCells.add(cursor.immutable());
        }
        return new PillarScan(PillarStatus.TOO_DEEP, List.of(), cursor);
    }

    /**
     * Limits the scan to the configured depth and to the distance down to the world floor. For a
     * track level of 64 and a floor of -64, worldDepth is 127, so a configured depth of 40 gives
     * 40.
     */
    private static int effectivePillarDepth(ServerLevel level, BlockPos trackLevel) {
        int worldDepth = Math.max(0, trackLevel.getY() - 1 - level.getMinBuildHeight());
        return Math.min(Config.MAX_PILLAR_DEPTH.get(), worldDepth);
    }

    /**
     * Uses the same disk as the corridor: radiusSq is r*r+1, so for r 2 it is 5 and includes
     * offset 1,2 but not 2,2, giving 21 cells. Returns the first track or fake track found at that
     * level, or null.
     */
    private static BlockPos railwayNear(ServerLevel level, BlockPos center, int radius) {
        int radiusSq = radius * radius + 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSq) {
                    continue;
                }
                BlockPos pos = center.offset(dx, 0, dz);
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof ITrackBlock || AllBlocks.FAKE_TRACK.has(state)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Checks a full square of chunk loads around the start of a pillar scan, corners included, and
     * returns the first unloaded position or null.
     */
    private static BlockPos unloadedPillarNeighbor(ServerLevel level, BlockPos center, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = center.offset(dx, 0, dz);
                if (!CreateTrackCompat.isChunkLoaded(level, pos)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at the cells from one above the center up to the clearance height, so water at
     * track level itself does not count.
     */
    private static boolean isUnderwater(ServerLevel level, BlockPos center) {
        int height = Config.TRAIN_CLEARANCE_HEIGHT.get();
        for (int dy = 1; dy <= height; dy++) {
            if (!level.getBlockState(center.above(dy)).getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ring sits one block outside the corridor radius: the straight half width, or a curve's
     * wider radius, so the curve's final clearing pass does not reach it. It is glazed on its
     * perimeter from track level up to the clearance height, and then a full roof is placed at the
     * clearance height. For a half width of 2 the ring is 7x7, which gives 24 perimeter columns.
     */
    private static void sealUnderwater(ServerLevel level, BlockPos center, int corridorRadius) {
        int radius = corridorRadius + 1;
        int height = Config.TRAIN_CLEARANCE_HEIGHT.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                    continue;
                }
                for (int dy = 0; dy <= height; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    placeGlassInOpenWater(level, cursor);
                }
            }
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                cursor.set(center.getX() + dx, center.getY() + height, center.getZ() + dz);
                placeGlassInOpenWater(level, cursor);
            }
        }
    }

    /**
     * Writes glass only into air or fluid-bearing cells without a block entity, so dry solid
     * blocks and blocks with entities are kept.
     */
    private static void placeGlassInOpenWater(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if ((!state.isAir() && state.getFluidState().isEmpty()) || level.getBlockEntity(pos) != null) {
            return;
        }
        RailwayWorldEditMetrics.setBlock(level, pos, Blocks.GLASS.defaultBlockState(), UPDATE_FLAGS);
    }

    /**
     * Places two glowstone blocks one block above track level, just outside the half width on each
     * side across the track: along Z for XO track and along X for every other shape.
     */
    private static void installLighting(ServerLevel level, BlockPos center, TrackShape shape) {
        int side = Config.CORRIDOR_HALF_WIDTH.get() + 1;
        if (shape == TrackShape.XO) {
            placeUtility(level, center.offset(0, 1, side), Blocks.GLOWSTONE.defaultBlockState());
            placeUtility(level, center.offset(0, 1, -side), Blocks.GLOWSTONE.defaultBlockState());
        } else {
            placeUtility(level, center.offset(side, 1, 0), Blocks.GLOWSTONE.defaultBlockState());
            placeUtility(level, center.offset(-side, 1, 0), Blocks.GLOWSTONE.defaultBlockState());
        }
    }

    private static void installCurveLighting(
        ServerLevel level, BlockPos center, Set<BlockPos> curveCenters, int corridorRadius
    ) {
        for (BlockPos pos : curveLightPositions(center, curveCenters, corridorRadius)) {
            placeUtility(level, pos, Blocks.GLOWSTONE.defaultBlockState());
        }
    }

    /**
     * Finds the nearest cell outside the curve footprint in each direction along X and along Z,
     * and returns whichever pair has the smaller summed squared distance. On a tie the X pair
     * wins.
     */
    static List<BlockPos> curveLightPositions(
        BlockPos center, Set<BlockPos> curveCenters, int corridorRadius
    ) {
        List<BlockPos> xPair = List.of(
            firstOutsideCurve(center, 1, 0, curveCenters, corridorRadius),
            firstOutsideCurve(center, -1, 0, curveCenters, corridorRadius)
        );
        List<BlockPos> zPair = List.of(
            firstOutsideCurve(center, 0, 1, curveCenters, corridorRadius),
            firstOutsideCurve(center, 0, -1, curveCenters, corridorRadius)
        );
        return pairReach(center, xPair) <= pairReach(center, zPair) ? xPair : zPair;
    }

    /**
     * Starts one block past the corridor radius and steps outward until the cell is outside every
     * center's disk, then lifts the result one block above track level. The footprint is a finite
     * set, so the walk always ends.
     */
    private static BlockPos firstOutsideCurve(
        BlockPos center, int stepX, int stepZ, Set<BlockPos> curveCenters, int corridorRadius
    ) {
        int distance = corridorRadius + 1;
        while (insideCurveFootprint(center.offset(stepX * distance, 0, stepZ * distance),
            curveCenters, corridorRadius)) {
            distance++;
        }
        return center.offset(stepX * distance, 1, stepZ * distance);
    }

    private static boolean insideCurveFootprint(
        BlockPos candidate, Set<BlockPos> curveCenters, int corridorRadius
    ) {
        // Same disk rule as diskOffsets, applied around every curve center in turn.
        int radiusSq = corridorRadius * corridorRadius + 1;
        for (BlockPos curveCenter : curveCenters) {
            int dx = candidate.getX() - curveCenter.getX();
            int dz = candidate.getZ() - curveCenter.getZ();
            if (dx * dx + dz * dz <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    private static long pairReach(BlockPos center, List<BlockPos> pair) {
        return horizontalDistanceSquared(center, pair.getFirst()) +
            horizontalDistanceSquared(center, pair.getLast());
    }

    /**
     * Widening to long before subtracting and multiplying keeps large coordinates from overflowing
     * int.
     */
    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Puts a utility block in place unless the cell holds track or a block entity, or fails the
     * clearance rules such as being part of a structure piece.
     */
    private static void placeUtility(ServerLevel level, BlockPos pos, BlockState replacement) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ITrackBlock || level.getBlockEntity(pos) != null) {
            return;
        }
        if (!canClearForRailway(level, pos, state)) {
            return;
        }
        RailwayWorldEditMetrics.setBlock(level, pos, replacement, UPDATE_FLAGS);
    }

    private static List<Offset> diskOffsets() {
        return diskOffsets(Config.CORRIDOR_HALF_WIDTH.get());
    }

    private static boolean insideAny(BlockPos pos, List<BoundingBox> bounds) {
        for (BoundingBox box : bounds) {
            if (box.isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    private static List<Offset> curveDiskOffsets(CurveBlueprint curve) {
        return diskOffsets(curveCorridorRadius(curve));
    }

    /**
     * Compares the two end axes on the horizontal plane only. Perpendicular axes give a dot of 0
     * and a wider corridor: with a half width of 2 the radius is 4, and with 5 it is capped at 6.
     * Nearly straight or reversed axes keep the plain half width.
     */
    static int curveCorridorRadius(CurveBlueprint curve) {
        double dot = curve.firstAxis().x * curve.secondAxis().x +
            curve.firstAxis().z * curve.secondAxis().z;
        // Turns of more than 60 degrees get a wider corridor, capped at a radius of 6.
        boolean horizontalTurn = Math.abs(dot) < 0.5;
        return horizontalTurn
            ? Math.min(6, Config.CORRIDOR_HALF_WIDTH.get() + 2)
            : Config.CORRIDOR_HALF_WIDTH.get();
    }

    /**
     * Builds the rounded disk of column offsets for a radius, using r*r+1 as the squared limit.
     * Radius 0 gives only 0,0, radius 1 gives all 9 cells, and radius 2 gives 21 cells. The list
     * is built once per radius and shared.
     */
    private static List<Offset> diskOffsets(int radius) {
        return DISK_OFFSETS.computeIfAbsent(radius, value -> {
            int radiusSq = value * value + 1;
            ArrayList<Offset> offsets = new ArrayList<>();
            for (int dx = -value; dx <= value; dx++) {
                for (int dz = -value; dz <= value; dz++) {
                    if (dx * dx + dz * dz <= radiusSq) {
                        offsets.add(new Offset(dx, dz));
                    }
                }
            }
            return List.copyOf(offsets);
        });
    }

    /**
     * Running totals of what preparation changed or left alone; plus adds each field and builds a
     * new instance, leaving both inputs unchanged.
     */
    public record Result(int clearedBlocks, int foundationBlocks, int removedTrees, int protectedBlocks) {
        static final Result EMPTY = new Result(0, 0, 0, 0);

        Result plus(Result other) {
            return new Result(
                clearedBlocks + other.clearedBlocks,
                foundationBlocks + other.foundationBlocks,
                removedTrees + other.removedTrees,
                protectedBlocks + other.protectedBlocks
            );
        }
    }

    /**
     * Resumable preflight position. Straight pieces are walked first by nextPiece, then curves by
     * nextCurve, with per-curve state tracking whether occupancy was checked and which center
     * comes next. It is not safe to share between concurrent steps, as the fields are plain and
     * updated without locking.
     */
    public static final class PreflightCursor {
        private final RailPlan plan;
        private int nextPiece;
        private int nextCurve;
        private int nextCurveCenter;
        private int checkedCenters;
        private boolean curveOccupancyValidated;
        private List<BlockPos> curveCenters = List.of();

        private PreflightCursor(RailPlan plan) {
            this.plan = Objects.requireNonNull(plan);
        }

        /**
         * Complete once both the piece and curve indexes have passed the ends of their lists.
         */
        public boolean complete() {
            return nextPiece >= plan.pieceCount() && nextCurve >= plan.curves().size();
        }

        public int checkedCenters() {
            return checkedCenters;
        }
    }

    /**
     * Outcome of one preflightStep call: whether the cursor finished, how many centers this call
     * checked, the running total and the time spent.
     */
    public record PreflightStep(
        boolean complete, int checkedThisStep, int checkedTotal, long elapsedNanos
    ) {
    }

    private record Offset(int dx, int dz) {
    }

    private record TreeResult(int removed, int trees) {
    }

    /**
     * conflictPos holds the cell that ended the scan, such as the track found or the solid ground
     * reached; openCells is empty for every status except READY.
     */
    private record PillarScan(PillarStatus status, List<BlockPos> openCells, BlockPos conflictPos) {
    }

    /**
     * Result of scanning one pillar column; the description text is used only in log messages
     * about relocated or skipped pillars.
     */
    private enum PillarStatus {
        READY("ready"),
        NOT_NEEDED("ground immediately below deck"),
        RAILWAY_CONFLICT("another railway below"),
        BLOCKED("protected block below"),
        UNLOADED("unloaded chunk"),
        TOO_DEEP("no foundation within depth limit");

        private final String description;

        PillarStatus(String description) {
            this.description = description;
        }
    }
}
