/*
 * Builds a straight–curve–straight edge in one call and checks that it ends up as one connected
 * Create track graph. A flat stone floor with six clear rows above is laid first, so the result
 * does not depend on the generated terrain. The plan joins a run along x, a quarter curve and a
 * run along z through shared points a and c. materializeConnector is called directly, without
 * ticks, and the edge must then be DONE, with start and end in the same graph.
 */
package fun.lzy1.c1.materialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailwayMaterializerTrackTest {
    private static final int Y = 150;

    @TempDir
    Path world;

    @Test
    void solvedStraightCurveStraightEdgeIsBuiltIntoOneGraph() {
        // This constructor takes a level factory, here an overworld with seed 7, instead of the
        // seed-and-size form the other tests use.
        ServerLevel level = new MinecraftServer(world, 8, s -> new ServerLevel(s, Level.OVERWORLD, 7L)).overworld();
        // A stone floor with free air above, whatever the terrain is there.
        for (int x = -8; x <= 40; x++) {
            for (int z = -8; z <= 40; z++) {
                level.setBlock(new BlockPos(x, Y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = Y; y < Y + 6; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Start to a is 8 blocks along +x. The curve runs from a to c, turning from +x to +z. From
        // c, the run goes 14 blocks along +z to end.
        BlockPos start = new BlockPos(0, Y, 0);
        BlockPos a = new BlockPos(8, Y, 0);
        BlockPos c = new BlockPos(24, Y, 16);
        BlockPos end = new BlockPos(24, Y, 30);
        RailwaySavedData data = RailwaySavedData.get(level);
        RailAnchor from = data.addAnchor(RailAnchor.create(AnchorKind.STATION, start));
        RailAnchor to = data.addAnchor(RailAnchor.create(AnchorKind.STATION, end));
        RailEdge edge = data.addEdge(RailEdge.create(from.id(), to.id()));
        edge.solved(new RailPlan(List.of(
                new TrackRun(start, a, TrackShape.XO, false, true),
                new TrackRun(c, end, TrackShape.ZO, true, false)),
                List.of(new CurveBlueprint(a, c, new Vec3(1, 0, 0), new Vec3(0, 0, 1)))));

        // The edge is built at once inside this call, so no level or materializer ticks are needed
        // before the checks.
        RailwayMaterializer.materializeConnector(level, data, edge);

        assertEquals(EdgeState.DONE, edge.state(), edge.lastError());
        // Start and end must share one Create graph, which fails if the curve did not join the two
        // straight runs.
        assertTrue(CreateTrackCompat.shareCreateGraph(level, start, end));
    }
}
