/*
 * Tests how track blocks and curved connections from the Create mod are placed on a stone floor at
 * height 150, rebuilt before each test in a fresh overworld. Straight pieces go through
 * placeTrack, and directlyConnect reports whether neighbours join. Curve geometry is accepted or
 * refused by buildConnection, curves are laid by connectCurve, and shareCreateGraph tells whether
 * two positions share one track graph. The cases cover repeated placement, refused crossings and
 * blocks, bad curve shapes, and a full straight, curve, straight plan.
 */
package fun.lzy1.c1.createcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.materialize.RailwayWorldEditMetrics;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateTrackCompatTest {
    /**
     * Height of the track layer; the floor is laid one block below.
     */
    private static final int Y = 150;
    /**
     * Unit axes used as curve end directions: X along east, Z along south.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    @TempDir
    Path world;
    private ServerLevel level;

    @BeforeEach
    void openWorld() {
        level = new MinecraftServer(world, 8, s -> new ServerLevel(s, Level.OVERWORLD, 99L)).overworld();
        // Stone floor with free air above, whatever the terrain is there.
        for (int x = -2; x <= 34; x++) {
            for (int z = -2; z <= 34; z++) {
                // The square runs from -2 to 34 on both axes, wide enough for every position used,
                // up to 24, 30 in the plan test.
                level.setBlock(new BlockPos(x, Y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = Y; y < Y + 4; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    private static BlockPos at(int x, int z) {
        return new BlockPos(x, Y, z);
    }

    private static CurveBlueprint curve(BlockPos first, BlockPos second, Vec3 firstAxis, Vec3 secondAxis) {
        return new CurveBlueprint(first, second, firstAxis, secondAxis);
    }

    @Test
    void placeTrackLaysTrackAndLeavesMatchingTrackAlone() {
        CreateTrackCompat.placeTrack(level, new TrackPiece(at(0, 0), TrackShape.XO, false));
        // The last flag true gives this piece a block entity, which the plain piece at 0, 0 lacks,
        // as the two checks below show.
        CreateTrackCompat.placeTrack(level, new TrackPiece(at(1, 0), TrackShape.XO, true));
        var plain = level.getBlockState(at(0, 0));
        assertTrue(AllBlocks.TRACK.has(plain));
        assertEquals(TrackShape.XO, plain.getValue(TrackBlock.SHAPE));
        assertNull(level.getBlockEntity(at(0, 0)));
        assertInstanceOf(TrackBlockEntity.class, level.getBlockEntity(at(1, 0)));

        // The setBlock counter is read before repeating an identical placement; an unchanged count
        // proves nothing was written.
        long edits = RailwayWorldEditMetrics.setBlockCalls();
        CreateTrackCompat.placeTrack(level, new TrackPiece(at(0, 0), TrackShape.XO, false));
        // assertSame shows the very same state object stays in the world, not merely an equal one.
        assertSame(plain, level.getBlockState(at(0, 0)));
        assertEquals(edits, RailwayWorldEditMetrics.setBlockCalls());
        assertTrue(CreateTrackCompat.directlyConnect(level, at(0, 0), at(1, 0)));
    }

    @Test
    void placeTrackRefusesCrossingsAndUnbreakableBlocks() {
        CreateTrackCompat.placeTrack(level, new TrackPiece(at(5, 5), TrackShape.ZO, false));
        // Placing XO over the existing ZO would make a crossing; placeTrack throws, the message
        // names the CR_O junction, and the ZO piece is left unchanged.
        var crossed = assertThrows(CreateTrackCompat.UnexpectedTrackJunctionException.class,
                () -> CreateTrackCompat.placeTrack(level, new TrackPiece(at(5, 5), TrackShape.XO, false)));
        assertTrue(crossed.getMessage().contains("junction=CR_O"), crossed.getMessage());
        assertEquals(TrackShape.ZO, level.getBlockState(at(5, 5)).getValue(TrackBlock.SHAPE));

        // Bedrock at the target makes placement throw IllegalStateException, and the bedrock stays
        // in place.
        level.setBlock(at(8, 8), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        assertThrows(IllegalStateException.class,
                () -> CreateTrackCompat.placeTrack(level, new TrackPiece(at(8, 8), TrackShape.XO, false)));
        assertTrue(level.getBlockState(at(8, 8)).is(Blocks.BEDROCK));
    }

    @Test
    void buildConnectionAcceptsWideRightAngleAndRefusesBadGeometry() {
        // From 8, 0 facing east to 24, 16 facing south is a right angle spanning 16 blocks on each
        // axis, which is accepted.
        var turn = CreateTrackCompat.buildConnection(curve(at(8, 0), at(24, 16), X, Z));
        // The second end faces back towards the first: the curve runs between the two ends.
        assertEquals(-1.0, turn.axes.getSecond().z);
        // The second start is offset half a block in x only, at 24.5, Y, 16.
        assertEquals(new Vec3(24.5, Y, 16), turn.starts.getSecond());

        // The same right angle over only 4 blocks on each axis is refused as too sharp.
        var tooSharp = assertThrows(IllegalArgumentException.class,
                () -> CreateTrackCompat.buildConnection(curve(at(0, 0), at(4, 4), X, Z)));
        assertTrue(tooSharp.getMessage().contains("too-sharp turn"), tooSharp.getMessage());
        // A second axis on the diagonal 1, 0, 1 is refused as a backward turn.
        var backward = assertThrows(IllegalArgumentException.class,
                () -> CreateTrackCompat.buildConnection(curve(at(0, 0), at(10, 12), X, new Vec3(1, 0, 1))));
        assertTrue(backward.getMessage().contains("backward turn"), backward.getMessage());
        // Two parallel X axes with the far end 4 blocks across and 2 higher are refused as an
        // ascending S-curve.
        var climbing = assertThrows(IllegalArgumentException.class, () -> CreateTrackCompat.buildConnection(
                curve(at(0, 0), at(20, 4).above(2), X, X)));
        assertTrue(climbing.getMessage().contains("ascending S-curve"), climbing.getMessage());
    }

    @Test
    void straightCurveStraightPlanEndsInOneGraph() {
        // The curve runs from a to c; the first run ends at a and the second starts at c, with the
        // flag set on those end pieces.
        BlockPos a = at(8, 0);
        BlockPos c = at(24, 16);
        var plan = new RailPlan(List.of(
                new TrackRun(at(0, 0), a, TrackShape.XO, false, true),
                new TrackRun(c, at(24, 30), TrackShape.ZO, true, false)),
                List.of(curve(a, c, X, Z)));
        // Every straight piece of both runs is placed before the curve is connected.
        plan.iteratePieces().forEach(piece -> CreateTrackCompat.placeTrack(level, piece));
        // Side by side but not joined: a straight along Z next to the X run.
        CreateTrackCompat.placeTrack(level, new TrackPiece(at(3, 1), TrackShape.ZO, false));
        // A ZO piece beside the X run touches it but is not joined to it.
        assertFalse(CreateTrackCompat.directlyConnect(level, at(3, 0), at(3, 1)));
        // Before the curve exists, the two runs are separate graphs.
        assertFalse(CreateTrackCompat.shareCreateGraph(level, at(0, 0), at(24, 30)));

        CreateTrackCompat.connectCurve(level, plan.curves().getFirst());

        // Each end's block entity holds a connection keyed by the other end, and c's copy equals
        // a's secondary when material is ignored.
        var connection = ((TrackBlockEntity) level.getBlockEntity(a)).getConnections().get(c);
        assertTrue(((TrackBlockEntity) level.getBlockEntity(c)).getConnections().get(a)
                .equalsSansMaterial(connection.secondary()));
        var cells = connection.rasterise();
        // A curve spanning 16 blocks on each axis must cover at least 16 cells.
        assertTrue(cells.size() >= 16, "cells: " + cells.size());
        // Rasterised columns are relative to a and carry a height; the block one above each cell
        // must be fake track.
        cells.forEach((column, height) -> assertTrue(AllBlocks.FAKE_TRACK.has(level.getBlockState(
                new BlockPos(column.getFirst(), Mth.floor(height), column.getSecond()).offset(a).above())),
                "no fake track at column " + column));
        // After the curve, both run ends share one graph, while the unjoined side piece stays
        // apart.
        assertTrue(CreateTrackCompat.shareCreateGraph(level, at(0, 0), at(24, 30)));
        assertFalse(CreateTrackCompat.shareCreateGraph(level, at(0, 0), at(3, 1)));
    }
}
