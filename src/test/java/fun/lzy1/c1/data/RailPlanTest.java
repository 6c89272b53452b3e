/*
 * Tests how a plan of straight runs and curves counts its pieces across runs, splits its map lines
 * into built and remaining parts from a placed-piece count and a curve count, and survives a round
 * trip through save and load. All cases share one fixed plan. It has an east run of five pieces
 * and a south run of four at x 10 from z 6 to 9, joined by one curve.
 */
package fun.lzy1.c1.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.simibubi.create.content.trains.track.TrackShape;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RailPlanTest {
    // Run one goes east 0..4 (5 pieces), a curve joins it to run two, which goes south from z=10 to z=13 (4 pieces).
    private static final TrackRun EAST = new TrackRun(new BlockPos(0, 64, 0), new BlockPos(4, 64, 0), TrackShape.XO, false, true);
    private static final TrackRun SOUTH = new TrackRun(new BlockPos(10, 64, 6), new BlockPos(10, 64, 9), TrackShape.ZO, true, false);
    private static final CurveBlueprint CURVE = new CurveBlueprint(new BlockPos(4, 64, 0), new BlockPos(10, 64, 6), new Vec3(1, 0, 0), new Vec3(0, 0, 1));
    private static final RailPlan PLAN = new RailPlan(List.of(EAST, SOUTH), List.of(CURVE));

    @Test
    void piecesAreIndexedAcrossRuns() {
        // 5 east pieces plus 4 south make 9; index 4 is the last east piece and index 5 the first
        // south one, both with their flag set.
        assertEquals(9, PLAN.pieceCount());
        assertEquals(new TrackPiece(new BlockPos(0, 64, 0), TrackShape.XO, false), PLAN.firstPiece());
        assertEquals(new TrackPiece(new BlockPos(4, 64, 0), TrackShape.XO, true), PLAN.pieceAt(4));
        assertEquals(new TrackPiece(new BlockPos(10, 64, 6), TrackShape.ZO, true), PLAN.pieceAt(5));
        assertEquals(new BlockPos(10, 64, 9), PLAN.lastPiece().pos());
        assertEquals(PLAN.pieceView().get(7), PLAN.pieceAt(7));
        // Index 9 equals the count and is out of range; a run whose start equals its end is
        // refused.
        assertThrows(IndexOutOfBoundsException.class, () -> PLAN.pieceAt(9));
        assertThrows(IllegalArgumentException.class,
                () -> new RailPlan(List.of(new TrackRun(BlockPos.ZERO, BlockPos.ZERO, TrackShape.XO, false, false)), List.of()));
    }

    @Test
    void builtAndRemainingSegmentsMeetAtTheLastPlacedPiece() {
        // Seven placed pieces are indices 0 to 6: all of the east run plus south z 6 and 7.
        // Remaining starts at z 7, so both parts meet there, and the curve stays remaining because
        // 0 curves are done.
        List<RailPlan.LineSegment> built = PLAN.materializedLineSegmentsForMap(7, 0);
        List<RailPlan.LineSegment> remaining = PLAN.remainingLineSegmentsForMap(7, 0);
        assertEquals(List.of(new RailPlan.LineSegment(new BlockPos(0, 64, 0), new BlockPos(4, 64, 0)),
                new RailPlan.LineSegment(new BlockPos(10, 64, 6), new BlockPos(10, 64, 7))), built);
        assertEquals(List.of(new RailPlan.LineSegment(new BlockPos(10, 64, 7), new BlockPos(10, 64, 9)),
                new RailPlan.LineSegment(CURVE.first(), CURVE.second())), remaining);
        // 99 pieces and 1 curve cover everything: two runs plus the curve give 3 built segments
        // and none remaining.
        assertEquals(3, PLAN.materializedLineSegmentsForMap(99, 1).size());
        assertEquals(List.of(), PLAN.remainingLineSegmentsForMap(99, 1));
        // A negative count is treated as nothing placed, so every segment is remaining.
        assertEquals(PLAN.lineSegmentsForMap().size(), PLAN.remainingLineSegmentsForMap(-3, 0).size());
    }

    @Test
    void saveAndLoadKeepRunsCurvesAndHash() {
        RailPlan loaded = RailPlan.load(PLAN.save());
        assertEquals(PLAN.runs(), loaded.runs());
        assertEquals(PLAN.curves(), loaded.curves());
        assertEquals(PLAN.routeId(), loaded.routeId());
        assertEquals(PLAN.validationHash(), loaded.validationHash());
        // Every position has x at most 10 and z at most 9, so the chunk bounds are 0.
        assertEquals(0, loaded.minChunkX());
        assertEquals(0, loaded.maxChunkZ());
    }
}
