/*
 * Checks the village keep-out zones, the route solver and branching on a world that is built but
 * never started. The setup finds the nearest village to the origin and uses it as a VILLAGE
 * anchor. trackEnd places TRACK_CONNECTION anchors on the surface east or west of that village.
 * The zone test compares the zone index with the structure box widened by MARGIN, and with a
 * fallback square for a point that lies in no piece. The solver tests check that a route stays out
 * of the zone, and that a branch from the end of a built curve leaves along the curve's final
 * axis.
 */
package fun.lzy1.c1.solve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.materialize.RailCorridorPreparer;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Village keep-out zones: taken from the village's structure bounds (else a fallback square), routes stay out of them, and a branch leaves a track connection along its track. */
class VillageZoneRulesTest {
    /** structureClearance 16 + corridorHalfWidth 2 + 8. */
    private static final int MARGIN = 26;

    @TempDir
    Path world;
    private ServerLevel level;
    private RailAnchor village;

    @BeforeEach
    void openWorld() {
        // Only the overworld is needed, so the server is constructed without calling start.
        level = new MinecraftServer(world, 1L, 4).overworld();
        village = RailAnchor.create(AnchorKind.VILLAGE, level.findNearestMapStructure(StructureTags.VILLAGE, BlockPos.ZERO, 32, false));
    }

    /**
     * Makes a track-connection anchor dx blocks along x from the village, on the same z, at the
     * surface height sampled at that column.
     */
    private RailAnchor trackEnd(int dx) {
        int x = village.pos().getX() + dx;
        int z = village.pos().getZ();
        return RailAnchor.create(AnchorKind.TRACK_CONNECTION, new BlockPos(x, RouteHeightSampler.surface(level, x, z), z));
    }

    @Test
    void zoneIsTheVillageBoundsPlusTheMarginOrAFallbackSquareAwayFromAnyPiece() {
        BoundingBox box = level.structureManager().getStructureWithPieceAt(village.pos(), StructureTags.VILLAGE).getBoundingBox();
        // The zone is the structure box widened by MARGIN on each side: a box with minX 100 and
        // maxX 180 gives a zone from 74 to 206.
        assertEquals(new VillageExclusionZone(box.minX() - MARGIN, box.maxX() + MARGIN, box.minZ() - MARGIN, box.maxZ() + MARGIN,
                AnchorKind.VILLAGE), VillageZoneIndex.build(level, List.of(village)).zoneContaining(village.pos()));

        // A located village reported at y=0 (as exploration does) lies in no piece or box.
        BlockPos center = village.pos().atY(0);
        // 80 + 12 + 26 gives a half-side of 118, so the fallback zone spans from center - 118 to
        // center + 118 on both x and z, 237 blocks across.
        int radius = 80 + 12 + MARGIN;
        assertEquals(new VillageExclusionZone(center.getX() - radius, center.getX() + radius, center.getZ() - radius,
                center.getZ() + radius, AnchorKind.VILLAGE),
                VillageZoneIndex.build(level, List.of(RailAnchor.create(AnchorKind.VILLAGE, center))).zoneContaining(center));
    }

    @Test
    void routeBetweenTwoSidesOfAVillageGoesAroundItsZone() {
        // The two ends sit 200 blocks west and 200 blocks east on the village's own z, so a
        // straight line between them would cross the zone.
        RailAnchor west = trackEnd(-200);
        RailAnchor east = trackEnd(200);
        VillageZoneIndex zones = VillageZoneIndex.build(level, List.of(village, west, east));
        VillageExclusionZone zone = zones.zoneContaining(village.pos());

        RailPlan plan = ConservativeTrackSolver.solve(level, west, east, zones, RailwaySavedData.get(level));

        for (TrackPiece piece : plan.iteratePieces()) {
            assertFalse(zone.contains(piece.pos().getX(), piece.pos().getZ()), piece::toString);
        }
        for (CurveBlueprint curve : plan.curves()) {
            // The curve centres from the corridor preparer are checked as well as the pieces, so a
            // curved segment cannot cross the zone either.
            for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
                assertFalse(zone.contains(center.getX(), center.getZ()), center::toString);
            }
        }
    }

    @Test
    void branchFromTheEndOfACurveLeavesStraightAlongTheCurveAxis() {
        RailAnchor end = trackEnd(-400);
        BlockPos c = end.pos();
        // b lies 24 blocks west and 24 blocks north of c, and this offset is what the curve from b
        // to c spans.
        BlockPos b = c.offset(-24, 0, -24);
        // The built track runs north to south, then turns east and ends at the connection.
        RailPlan built = new RailPlan(List.of(new TrackRun(b.offset(0, 0, -60), b, TrackShape.ZO, false, true),
                new TrackRun(c, c, TrackShape.XO, true, true)),
                List.of(new CurveBlueprint(b, c, new Vec3(0, 0, 1), new Vec3(-1, 0, 0))));
        RailwaySavedData data = RailwaySavedData.get(level);
        RailAnchor start = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, b.offset(0, 0, -60)));
        RailEdge edge = data.addEdge(RailEdge.create(start.id(), data.addAnchor(end).id()));
        edge.solved(built);
        edge.state(EdgeState.DONE);
        // The branch target is 200 blocks east of c, along the axis in which the curve ends.
        RailAnchor east = RailAnchor.create(AnchorKind.TRACK_CONNECTION, c.offset(200, 0, 0));

        RailPlan plan = ConservativeTrackSolver.solve(level, end, east, VillageZoneIndex.build(level, List.of(end, east)), data);

        // The new route starts at the old track's end piece, and its next piece is one block east
        // with shape XO, so it carries straight on along the x axis.
        assertEquals(c, plan.firstPiece().pos());
        assertEquals(new TrackPiece(c.offset(1, 0, 0), TrackShape.XO, false), plan.pieceAt(1));
    }
}
