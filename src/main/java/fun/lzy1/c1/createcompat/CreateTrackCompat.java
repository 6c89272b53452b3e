/*
 * Places and links Create train track in a server world from generated pieces and curve
 * blueprints, and answers questions about Create's track graphs. placeTrack puts down or merges
 * one straight piece. connectCurve requires both endpoints to be track with block entities, builds
 * a Bezier connection, checks it against Create's placement limits, registers it on both ends and
 * checks that every fake-track block along it exists. Failures throw instead of returning codes,
 * and work done before a failure is undone only where the code does so explicitly. Both entry
 * points require the target chunks to be loaded, and both end by calling propagate so Create's
 * track graph sees the change.
 */
package fun.lzy1.c1.createcompat;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.materialize.RailwayWorldEditMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CreateTrackCompat {
	/**
	 * Tolerance for the geometry checks in validateCreatePlacementRules and for the
	 * negative-parameter test in buildConnection, so values like -1e-9 from float rounding count
	 * as zero.
	 */
	private static final double EPSILON = 1.0E-5;

	private CreateTrackCompat() {
	}

	/**
	 * Puts a straight track piece at piece.pos(), keeping existing track where it already fits.
	 * When the existing shape matches, it only adds a block entity for a curve endpoint. When a
	 * junction would result, the block is handed to auditJunction. When the target is not track,
	 * it refuses to replace a foreign block entity or an unbreakable block. Throws
	 * ChunkUnavailableException if the chunk is not loaded, so nothing is read from an unloaded
	 * chunk.
	 */
	public static void placeTrack(ServerLevel level, TrackPiece piece) {
		var pos = piece.pos();
		if (!isChunkLoaded(level, pos)) {
			throw new ChunkUnavailableException(pos);
		}
		var current = level.getBlockState(pos);
		if (current.getBlock() instanceof TrackBlock trackBlock && current.hasProperty(TrackBlock.SHAPE)) {
			var currentShape = current.getValue(TrackBlock.SHAPE);
			// An existing HAS_BE stays set even for a non-endpoint piece, because the block entity
			// may already hold other curve connections.
			var needsBlockEntity = piece.curveEndpoint() || current.getValue(TrackBlock.HAS_BE);
			if (currentShape == piece.shape() && (!piece.curveEndpoint() || current.getValue(TrackBlock.HAS_BE))) {
				return;
			}
			if (currentShape == piece.shape() && piece.curveEndpoint() && !current.getValue(TrackBlock.HAS_BE)) {
				upgradeCurveEndpoint(level, pos, current);
				return;
			}
			if (currentShape.isJunction()) {
				if (!shapeSupports(currentShape, piece.shape())) {
					throw new IllegalStateException("existing junction track at " + pos.toShortString()
							+ " does not support required generated axis " + piece.shape());
				}
				// auditJunction ends by throwing on every path, so an existing junction at a
				// generated straight always aborts this placement.
				auditJunction(level, piece, current, null);
				if (piece.curveEndpoint() && !current.getValue(TrackBlock.HAS_BE)) {
					upgradeCurveEndpoint(level, pos, current);
				}
				return;
			}
			var desired = AllBlocks.TRACK.getDefaultState()
					.setValue(TrackBlock.SHAPE, piece.shape())
					.setValue(TrackBlock.HAS_BE, needsBlockEntity);
			// Lets Create's own overlay logic combine the existing and desired shapes; for
			// example, an XO straight over an existing ZO straight can yield a crossing.
			var merged = trackBlock.overlay(level, pos, current, desired);
			// overlay returns the very same state object when it cannot combine, so an identity
			// comparison detects the refusal.
			if (merged == current) {
				throw new IllegalStateException("existing track at " + pos.toShortString() + " (state=" + current
						+ ") cannot take required generated shape " + piece.shape());
			}
			if (!RailwayWorldEditMetrics.setBlock(level, pos, merged, Block.UPDATE_ALL)) {
				throw new IllegalStateException("setBlock rejected merged track at " + pos.toShortString());
			}
			// A merge that produced a junction is audited with the pre-merge state as rollback,
			// which puts the original straight back and then throws.
			if (merged.getValue(TrackBlock.SHAPE).isJunction()) {
				auditJunction(level, piece, merged, current);
				propagate(level, pos);
			}
			return;
		}
		var blockEntity = level.getBlockEntity(pos);
		if (blockEntity != null && !(blockEntity instanceof TrackBlockEntity)) {
			throw new IllegalStateException("refusing to replace block entity " + blockEntity.getType()
					+ " at " + pos.toShortString() + " (state=" + current + ")");
		}
		// A negative destroy speed is how Minecraft marks unbreakable blocks such as bedrock.
		if (current.getDestroySpeed(level, pos) < 0.0F) {
			throw new IllegalStateException("unbreakable block at " + pos.toShortString());
		}
		var desired = AllBlocks.TRACK.getDefaultState()
				.setValue(TrackBlock.SHAPE, piece.shape())
				.setValue(TrackBlock.HAS_BE, piece.curveEndpoint());
		if (!RailwayWorldEditMetrics.setBlock(level, pos, desired, Block.UPDATE_ALL)) {
			throw new IllegalStateException("setBlock rejected track at " + pos.toShortString());
		}
	}

	/**
	 * Links two curve endpoints with a Bezier connection. If the first endpoint already holds a
	 * geometrically equal connection to the second, only the fake tracks are repaired. A differing
	 * connection is removed before the new one is added to both ends. Fake tracks must be
	 * complete, or the connection is removed again and an exception is thrown.
	 */
	public static void connectCurve(ServerLevel level, CurveBlueprint blueprint) {
		if (!isChunkLoaded(level, blueprint.first()) || !isChunkLoaded(level, blueprint.second())) {
			// Reports the first unloaded endpoint: the second one only when the first chunk is
			// loaded.
			throw new ChunkUnavailableException(isChunkLoaded(level, blueprint.first())
					? blueprint.second() : blueprint.first());
		}
		ensureCurveEndpoint(level, blueprint.first());
		ensureCurveEndpoint(level, blueprint.second());
		var first = trackEntity(level, blueprint.first());
		var second = trackEntity(level, blueprint.second());
		var desired = buildConnection(blueprint);
		var existing = first.getConnections().get(blueprint.second());
		if (existing != null) {
			// Material is ignored in the comparison, so a curve of another material with the same
			// geometry is kept rather than rebuilt.
			if (existing.equalsSansMaterial(desired)) {
				var stats = ensureFakeTracks(level, first, existing);
				requireCompleteFakeTracks(level, blueprint, stats);
				LogGate.devInfo("Repaired existing Create Bezier connection {} -> {} ({} segments, fakeTracks={}/{}, blocked={}, first={}, second={}, axisA={}, axisB={})",
						blueprint.first().toShortString(), blueprint.second().toShortString(), existing.getSegmentCount(),
						stats.present(), stats.total(), stats.blocked(),
						describeEndpoint(level, blueprint.first()), describeEndpoint(level, blueprint.second()),
						formatAxis(existing.axes.getFirst()), formatAxis(existing.axes.getSecond()));
				propagate(level, blueprint.first());
				return;
			}
			disconnectCurve(level, blueprint.first(), blueprint.second());
		}
		first.addConnection(desired);
		// The second endpoint stores the mirrored view of the same connection from
		// desired.secondary().
		second.addConnection(desired.secondary());
		first.tilt.tryApplySmoothing();
		second.tilt.tryApplySmoothing();
		var stats = ensureFakeTracks(level, first, desired);
		requireCompleteFakeTracks(level, blueprint, stats);
		LogGate.devInfo("Registered Create Bezier connection {} -> {} ({} segments, fakeTracks={}/{}, blocked={}, first={}, second={}, axisA={}, axisB={})",
				blueprint.first().toShortString(), blueprint.second().toShortString(), desired.getSegmentCount(),
				stats.present(), stats.total(), stats.blocked(),
				describeEndpoint(level, blueprint.first()), describeEndpoint(level, blueprint.second()),
				formatAxis(desired.axes.getFirst()), formatAxis(desired.axes.getSecond()));
		propagate(level, blueprint.first());
		propagate(level, blueprint.second());
	}

	/**
	 * Complete means every rasterised position already holds a fake track and none is blocked. A
	 * position that is replaceable but empty lowers present without raising blocked, so it also
	 * fails.
	 */
	private static void requireCompleteFakeTracks(ServerLevel level, CurveBlueprint blueprint, FakeTrackStats stats) {
		if (stats.present() == stats.total() && stats.blocked() == 0) {
			return;
		}
		disconnectCurve(level, blueprint.first(), blueprint.second());
		throw new IllegalArgumentException("incomplete Create curve fake tracks at " + blueprint.first().toShortString()
				+ " -> " + blueprint.second().toShortString() + " (present=" + stats.present() + "/"
				+ stats.total() + ", blocked=" + stats.blocked() + ")");
	}

	/**
	 * Builds the connection geometry, flipping each axis so both point into the curve. axis1 is
	 * flipped when it points away from the second start. axis2 is flipped when the ends are
	 * parallel and facing the same way, or when the horizontal crossing lies behind either start.
	 * Each flip recomputes that start, since starts sit half a block along the axis. The result
	 * has up-facing normals and andesite material, after validateCreatePlacementRules has accepted
	 * it.
	 */
	public static BezierConnection buildConnection(CurveBlueprint blueprint) {
		var axis1 = blueprint.firstAxis().normalize();
		var axis2 = blueprint.secondAxis().normalize();
		var end1 = curveStart(blueprint.first(), axis1);
		var end2 = curveStart(blueprint.second(), axis2);
		if (axis1.dot(end2.subtract(end1)) < 0.0D) {
			axis1 = axis1.scale(-1.0D);
			end1 = curveStart(blueprint.first(), axis1);
		}
		// Intersects the two lines in the horizontal plane, ignoring Y. The result holds the line
		// parameters for each axis, which for unit axes are block distances from each start to the
		// crossing, or null when the lines are parallel.
		double[] intersection = VecHelper.intersect(end1, end2, axis1, axis2, Direction.Axis.Y);
		var parallel = intersection == null;
		if ((parallel && axis1.dot(axis2) > 0.0D)
				|| (!parallel && (intersection[0] < -EPSILON || intersection[1] < -EPSILON))) {
			axis2 = axis2.scale(-1.0D);
			end2 = curveStart(blueprint.second(), axis2);
			intersection = VecHelper.intersect(end1, end2, axis1, axis2, Direction.Axis.Y);
			parallel = intersection == null;
		}
		validateCreatePlacementRules(blueprint, end1, end2, axis1, axis2, intersection, parallel);
		return new BezierConnection(Couple.create(blueprint.first(), blueprint.second()),
				Couple.create(end1, end2), Couple.create(axis1, axis2),
				Couple.create(new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D)),
				true, false, TrackMaterial.ANDESITE);
	}

	/**
	 * Recreates Create's curve placement limits and throws IllegalArgumentException with a reason
	 * when one is broken. Parallel ends must form a straight ramp or a level S-curve. Non-parallel
	 * ends must form a forward turn of at least 60 degrees whose radius fits both the turn angle
	 * and the height change.
	 */
	private static void validateCreatePlacementRules(CurveBlueprint blueprint, Vec3 end1, Vec3 end2,
			Vec3 axis1, Vec3 axis2, double[] intersection, boolean parallel) {
		double ascend = end2.subtract(end1).y;
		double absAscend = Math.abs(ascend);
		if (parallel) {
			if (axis1.dot(axis2) > 0.0D) {
				throw new IllegalArgumentException("Create track placement would connect parallel endpoints facing the same way at "
						+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
			}
			var sTest = VecHelper.intersect(end1, end2, axis1,
					axis2.cross(new Vec3(0.0D, 1.0D, 0.0D)), Direction.Axis.Y);
			if (sTest == null) {
				return;
			}
			// A sideways offset of zero means the ends are on one line, so the connection is a
			// straight ramp rather than an S-curve.
			boolean collinear = Math.abs(sTest[1]) < EPSILON;
			if (!collinear && sTest[0] < -EPSILON) {
				throw new IllegalArgumentException("Create track placement rejects backward S-curve at "
						+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
			}
			if (!collinear && absAscend > EPSILON) {
				throw new IllegalArgumentException("Create track placement rejects ascending S-curve at "
						+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
			}
			if (collinear && absAscend > EPSILON) {
				double horizontalDistance = end1.multiply(1, 0, 1).distanceTo(end2.multiply(1, 0, 1));
				// Minimum horizontal run for a straight ramp: four blocks per block of rise below
				// 4 blocks of rise, three per block from 4 on, and never under 6. Rise 2 needs 8,
				// rise 5 needs 15, rise 1 needs 6.
				double minDistance = Math.max(absAscend < 4 ? (absAscend * 4) : (absAscend * 3), 6);
				if (horizontalDistance + EPSILON < minDistance) {
					throw new IllegalArgumentException("Create track placement rejects grade "
							+ String.format(Locale.ROOT, "%.2f", absAscend) + " over "
							+ String.format(Locale.ROOT, "%.2f", horizontalDistance) + " blocks at "
							+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
				}
			}
			return;
		}
		if (intersection[0] < -EPSILON || intersection[1] < -EPSILON) {
			throw new IllegalArgumentException("Create track placement rejects backward turn at "
					+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
		}
		// Difference between the two horizontal headings in degrees. For axis1 (1,0,0) at 0
		// degrees and axis2 (0,0,1) at 90 degrees this is 90, which passes; headings 0 and 45 give
		// 45, which is rejected.
		double angle = Math.abs(Math.toDegrees(Math.atan2(axis2.z, axis2.x) - Math.atan2(axis1.z, axis1.x))) % 360.0D;
		if (angle < 60.0D || angle > 300.0D) {
			throw new IllegalArgumentException("Create track placement requires a 90-degree turn at "
					+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString());
		}
		// The shorter arm to the crossing, less a 0.1 margin, stands for the turn radius.
		double turnSize = Math.min(Math.abs(intersection[0]), Math.abs(intersection[1])) - 0.1D;
		// Counts as a right-angle turn when the angle lies within about -0.25 to +0.75 of a
		// multiple of 90. For 90.0, (90.25 % 90) = 0.25 < 1, so true; for 135, 45.25 is not.
		boolean ninety = (angle + 0.25D) % 90.0D < 1.0D;
		double minTurnSize = ninety ? 7.0D : 3.25D;
		// The radius needed grows with rise above a free allowance. A right-angle turn rising 5
		// needs 7 + (5 - 3) * 2 = 11; a diagonal turn rising 3 needs 3.25 + (3 - 1.5) * 1.5 = 5.5.
		double turnSizeToFitAscend = minTurnSize + (ninety
				? Math.max(0.0D, absAscend - 3.0D) * 2.0D
				: Math.max(0.0D, absAscend - 1.5D) * 1.5D);
		if (turnSize + EPSILON < minTurnSize) {
			throw new IllegalArgumentException("Create track placement rejects too-sharp turn at "
					+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString()
					+ " (turnSize=" + String.format(Locale.ROOT, "%.2f", turnSize) + ")");
		}
		if (turnSize + EPSILON < turnSizeToFitAscend) {
			throw new IllegalArgumentException("Create track placement rejects too-steep turn at "
					+ blueprint.first().toShortString() + " -> " + blueprint.second().toShortString()
					+ " (turnSize=" + String.format(Locale.ROOT, "%.2f", turnSize)
					+ ", required=" + String.format(Locale.ROOT, "%.2f", turnSizeToFitAscend) + ")");
		}
	}

	/**
	 * Sets HAS_BE on a track in place and checks that the world actually created a
	 * TrackBlockEntity, since connectCurve needs that entity to store connections.
	 */
	private static void upgradeCurveEndpoint(ServerLevel level, BlockPos pos, BlockState current) {
		var desired = current.setValue(TrackBlock.HAS_BE, true);
		if (!RailwayWorldEditMetrics.setBlock(level, pos, desired, Block.UPDATE_ALL)) {
			throw new IllegalStateException("setBlock rejected curve endpoint upgrade at " + pos.toShortString());
		}
		if (!(level.getBlockEntity(pos) instanceof TrackBlockEntity)) {
			throw new IllegalStateException("curve endpoint upgrade did not create TrackBlockEntity at "
					+ pos.toShortString());
		}
	}

	/**
	 * Tells Create's TrackPropagator that track was added here so the track graph is rebuilt
	 * around it. Throws if the block is not a track.
	 */
	public static void propagate(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof ITrackBlock)) {
			throw new IllegalStateException("missing Create track at " + pos.toShortString());
		}
		TrackPropagator.onRailAdded(level, pos, state);
	}

	public static boolean isRegisteredInCreateGraph(ServerLevel level, BlockPos pos) {
		return !graphsAt(level, pos).isEmpty();
	}

	public static boolean shareCreateGraph(ServerLevel level, BlockPos first, BlockPos second) {
		var firstGraphs = graphsAt(level, first);
		if (firstGraphs.isEmpty()) {
			return false;
		}
		// True only when some graph touching the first position also touches the second; a first
		// position with no graph gives false without reading the second.
		return graphsAt(level, second).stream().anyMatch(firstGraphs::contains);
	}

	public static Set<UUID> graphIdsAt(ServerLevel level, BlockPos pos) {
		var ids = new HashSet<UUID>();
		for (var graph : graphsAt(level, pos)) {
			ids.add(graph.id);
		}
		// Returns an unmodifiable copy of the ids, empty when the position is not track or has no
		// graph.
		return Set.copyOf(ids);
	}

	public static boolean sharesGraphId(ServerLevel level, BlockPos pos, Set<UUID> expectedGraphIds) {
		// An empty expected set never matches, even if the position has graphs.
		if (expectedGraphIds.isEmpty()) {
			return false;
		}
		return graphsAt(level, pos).stream().anyMatch(graph -> expectedGraphIds.contains(graph.id));
	}

	/**
	 * True when the two tracks report at least one shared end location, meaning they join
	 * directly. Returns false if either block is not track.
	 */
	public static boolean directlyConnect(ServerLevel level, BlockPos first, BlockPos second) {
		var firstState = level.getBlockState(first);
		var secondState = level.getBlockState(second);
		if (!(firstState.getBlock() instanceof ITrackBlock firstTrack)
				|| !(secondState.getBlock() instanceof ITrackBlock secondTrack)) {
			return false;
		}
		var firstEnds = firstTrack.getConnected(level, first, firstState, true, null);
		var secondEnds = secondTrack.getConnected(level, second, secondState, true, null);
		return firstEnds.stream().anyMatch(secondEnds::contains);
	}

	public static String describeTrackEnds(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof ITrackBlock track)) {
			return state + " (not track)";
		}
		return state + " ends=" + track.getConnected(level, pos, state, true, null).stream()
				.map(end -> end.getLocation().toString())
				.toList();
	}

	/**
	 * Gathers every graph that Create's railway manager has for any node location this track
	 * reports. Non-track blocks give an empty immutable set; track blocks give a new mutable set.
	 */
	private static Set<TrackGraph> graphsAt(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof ITrackBlock track)) {
			return Set.of();
		}
		var graphs = new HashSet<TrackGraph>();
		// Uses false for the flag that the other getConnected calls here pass as true.
		track.getConnected(level, pos, state, false, null)
				.forEach(location -> graphs.addAll(Create.RAILWAYS.getGraphs(level, location)));
		return graphs;
	}

	private static TrackBlockEntity trackEntity(ServerLevel level, BlockPos pos) {
		var blockEntity = level.getBlockEntity(pos);
		if (!(blockEntity instanceof TrackBlockEntity trackBlockEntity)) {
			throw new IllegalStateException("missing TrackBlockEntity at curve endpoint " + pos.toShortString());
		}
		return trackBlockEntity;
	}

	/**
	 * Removes the link from both ends, each side independently, so a missing block entity at one
	 * end does not stop cleanup at the other.
	 */
	private static void disconnectCurve(ServerLevel level, BlockPos first, BlockPos second) {
		if (level.getBlockEntity(first) instanceof TrackBlockEntity trackBlockEntity) {
			trackBlockEntity.removeConnection(second);
		}
		if (level.getBlockEntity(second) instanceof TrackBlockEntity trackBlockEntity) {
			trackBlockEntity.removeConnection(first);
		}
	}

	/**
	 * Asks the primary block entity to manage fake tracks along the curve, then recounts each
	 * rasterised position. Position = (x, floor(y), z) offset from the first endpoint, one block
	 * up. The result counts fake tracks, and non-replaceable blocks as blocked; only the first
	 * three blocked positions are logged.
	 */
	private static FakeTrackStats ensureFakeTracks(ServerLevel level, TrackBlockEntity primary,
			BezierConnection connection) {
		primary.manageFakeTracksAlong(connection, false);
		int total = 0;
		int present = 0;
		int blocked = 0;
		for (var entry : connection.rasterise().entrySet()) {
			total++;
			var targetPos = new BlockPos(entry.getKey().getFirst(), Mth.floor(entry.getValue()),
					entry.getKey().getSecond()).offset(connection.bePositions.getFirst()).above(1);
			var current = level.getBlockState(targetPos);
			if (AllBlocks.FAKE_TRACK.has(current)) {
				present++;
			} else if (!current.canBeReplaced()) {
				blocked++;
				if (blocked <= 3) {
					LogGate.devWarn("Create curve fake track blocked at {} by {} for connection {} -> {}",
							targetPos.toShortString(), current, connection.bePositions.getFirst().toShortString(),
							connection.bePositions.getSecond().toShortString());
				}
			}
		}
		return new FakeTrackStats(total, present, blocked);
	}

	private static String describeEndpoint(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		var shape = state.hasProperty(TrackBlock.SHAPE) ? state.getValue(TrackBlock.SHAPE).name() : "?";
		var hasBe = state.hasProperty(TrackBlock.HAS_BE) ? Boolean.toString(state.getValue(TrackBlock.HAS_BE)) : "?";
		var blockEntity = level.getBlockEntity(pos);
		// -1 marks a missing TrackBlockEntity, so it can be told apart from an entity with no
		// connections.
		int connections = blockEntity instanceof TrackBlockEntity track ? track.getConnections().size() : -1;
		return state.getBlock() + "[shape=" + shape + ",has_be=" + hasBe + ",connections=" + connections + "]";
	}

	private static String formatAxis(Vec3 axis) {
		return String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", axis.x, axis.y, axis.z);
	}

	public static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
		// Converts block coordinates to chunk coordinates by floor division by 16, so x = -1 maps
		// to chunk -1, not 0.
		return level.hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	/**
	 * Start point of a curve at a track block: the centre of the block's bottom face, moved half a
	 * block along the axis. For pos (10,64,5) and axis (1,0,0), it is (11, 64, 5.5).
	 */
	private static Vec3 curveStart(BlockPos pos, Vec3 axis) {
		return Vec3.atCenterOf(pos).add(0.0D, -0.5D, 0.0D).add(axis.scale(0.5D));
	}

	/**
	 * True when the shapes are equal, or when a junction has an axis parallel or opposite to the
	 * required shape's first axis. Normalized vectors are compared with exact equality, and a
	 * non-junction only supports itself.
	 */
	public static boolean shapeSupports(TrackShape existing, TrackShape required) {
		if (existing == required) {
			return true;
		}
		if (!existing.isJunction()) {
			return false;
		}
		var requiredAxis = required.getAxes().getFirst().normalize();
		for (var axis : existing.getAxes()) {
			var normalized = axis.normalize();
			if (normalized.equals(requiredAxis) || normalized.equals(requiredAxis.scale(-1.0D))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a crossing to the straight that is left after removing one of its two parts. For
	 * example, CR_O without XO leaves ZO. Returns empty for non-crossing shapes or for a removed
	 * shape that is not part of the crossing.
	 */
	public static Optional<TrackShape> junctionRemainder(TrackShape junction, TrackShape removed) {
		return switch (junction) {
			case CR_O -> remainder(removed, TrackShape.XO, TrackShape.ZO);
			case CR_D -> remainder(removed, TrackShape.PD, TrackShape.ND);
			case CR_PDX -> remainder(removed, TrackShape.XO, TrackShape.PD);
			case CR_PDZ -> remainder(removed, TrackShape.ZO, TrackShape.PD);
			case CR_NDX -> remainder(removed, TrackShape.XO, TrackShape.ND);
			case CR_NDZ -> remainder(removed, TrackShape.ZO, TrackShape.ND);
			default -> Optional.empty();
		};
	}

	private static Optional<TrackShape> remainder(TrackShape removed, TrackShape first, TrackShape second) {
		if (removed == first) {
			return Optional.of(second);
		}
		if (removed == second) {
			return Optional.of(first);
		}
		return Optional.empty();
	}

	/**
	 * Undoes an unexpected junction at a generated piece and then always throws. With a
	 * non-junction rollbackState, that state is written back as is. Otherwise, curve connections
	 * lying along the generated axis are dropped, and the junction is cut down to its other
	 * straight. The block entity is kept only if it still holds connections.
	 */
	private static void auditJunction(ServerLevel level, TrackPiece piece, BlockState state,
			BlockState rollbackState) {
		var junction = state.getValue(TrackBlock.SHAPE);
		if (!junction.isJunction() || !shapeSupports(junction, piece.shape())) {
			throw new IllegalStateException("invalid Create junction audit at " + piece.pos().toShortString()
					+ " (junction=" + junction + ", required=" + piece.shape() + ")");
		}
		TrackShape restoredShape;
		if (rollbackState != null && rollbackState.hasProperty(TrackBlock.SHAPE)
				&& !rollbackState.getValue(TrackBlock.SHAPE).isJunction()) {
			restoredShape = rollbackState.getValue(TrackBlock.SHAPE);
			if (!RailwayWorldEditMetrics.setBlock(level, piece.pos(), rollbackState, Block.UPDATE_ALL)) {
				throw new IllegalStateException("failed to roll back unexpected Create junction at "
						+ piece.pos().toShortString());
			}
		} else {
			restoredShape = junctionRemainder(junction, piece.shape())
					.orElseThrow(() -> new IllegalStateException("cannot recover unexpected Create junction "
							+ junction + " at " + piece.pos().toShortString() + " for " + piece.shape()));
			removeConnectionsAlong(level, piece.pos(), piece.shape());
			var current = level.getBlockState(piece.pos());
			boolean keepBlockEntity = level.getBlockEntity(piece.pos()) instanceof TrackBlockEntity track
					&& !track.getConnections().isEmpty();
			var restored = current.setValue(TrackBlock.SHAPE, restoredShape).setValue(TrackBlock.HAS_BE, keepBlockEntity);
			if (!RailwayWorldEditMetrics.setBlock(level, piece.pos(), restored, Block.UPDATE_ALL)) {
				throw new IllegalStateException("failed to restore straight Create track at "
						+ piece.pos().toShortString());
			}
		}
		Automaticrailwaygeneration.LOGGER.warn(
				"Create junction audit rejected {} at generated track {} (required={}); removed the false cross and restored {} before replanning",
				junction, piece.pos().toShortString(), piece.shape(), restoredShape);
		// UnexpectedTrackJunctionException is an IllegalArgumentException, so handlers for that
		// type also catch it.
		throw new UnexpectedTrackJunctionException(piece.pos(), junction, piece.shape());
	}

	private static void removeConnectionsAlong(ServerLevel level, BlockPos pos, TrackShape removedShape) {
		if (!(level.getBlockEntity(pos) instanceof TrackBlockEntity track)) {
			return;
		}
		// Targets are collected first and removed afterwards so the connections map is not changed
		// while it is iterated.
		var targets = new ArrayList<BlockPos>();
		for (var entry : track.getConnections().entrySet()) {
			if (axisMatches(removedShape, entry.getValue().axes.getFirst())) {
				targets.add(entry.getKey());
			}
		}
		targets.forEach(target -> disconnectCurve(level, pos, target));
	}

	private static boolean axisMatches(TrackShape shape, Vec3 axis) {
		var normalized = axis.normalize();
		for (var candidate : shape.getAxes()) {
			// A dot product above 0.99999 in absolute value means the axes are parallel or
			// opposite to within about a quarter of a degree.
			if (Math.abs(candidate.normalize().dot(normalized)) > 0.99999D) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires a TrackBlock carrying both SHAPE and HAS_BE at a curve endpoint. Adds a block
	 * entity if one is missing, so a retry after a lost entity can still store the curve.
	 */
	private static void ensureCurveEndpoint(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof TrackBlock) || !state.hasProperty(TrackBlock.HAS_BE)
				|| !state.hasProperty(TrackBlock.SHAPE)) {
			throw new IllegalStateException("missing Create track at curve endpoint " + pos.toShortString()
					+ " (state=" + state + ")");
		}
		if (!state.getValue(TrackBlock.HAS_BE)) {
			LogGate.devInfo("Restoring Create block entity before curve retry at {} (shape={})",
					pos.toShortString(), state.getValue(TrackBlock.SHAPE));
			upgradeCurveEndpoint(level, pos, state);
		}
	}

	/**
	 * Counts from ensureFakeTracks: rasterised positions, positions already holding fake track,
	 * and positions with non-replaceable blocks.
	 */
	private record FakeTrackStats(int total, int present, int blocked) {
	}

	/**
	 * Unchecked, and thrown before any world change when a target chunk is not loaded.
	 */
	public static final class ChunkUnavailableException extends RuntimeException {
		public ChunkUnavailableException(BlockPos pos) {
			super("chunk is not loaded at " + pos.toShortString());
		}
	}

	public static final class UnexpectedTrackJunctionException extends IllegalArgumentException {
		public UnexpectedTrackJunctionException(BlockPos pos, TrackShape junction, TrackShape required) {
			super("unexpected Create cross at generated track " + pos.toShortString()
					+ " (junction=" + junction + ", required=" + required + ")");
		}
	}
}
