/*
 * Starts a fresh dedicated server and checks what the start left behind in the railway saved data
 * and in the overworld. The bootstrap flag must be set, and a placed station must have the
 * template track shape at both of its ports. A DONE edge with curves must have a track block at
 * every piece and air two blocks above each one. Both ends of that edge must lie in one Create
 * track graph. The order is load the mods, then start, then check, then stop.
 */
package fun.lzy1.c1.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.station.StationGeometry;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: starting a new world runs the blocking bootstrap, which places a station and builds the first railway. */
class InitialRailwayBootstrapTest {
    @TempDir
    Path gameDir;

    @Test
    void newWorldStartsWithAPlacedStationAndABuiltEdgeInOneTrackGraph() throws IOException {
        // The mods load with this config before the server object exists, so the start below runs
        // under these planning and blocking radii.
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 16\nblockingGenerationRadiusChunks = 8\n");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 1L, 4);
        server.start();
        ServerLevel level = server.overworld();
        RailwaySavedData data = RailwaySavedData.get(level);

        // start() has returned at this point, so the blocking bootstrap must already have finished
        // and recorded its flag.
        assertTrue(data.initialBootstrapComplete());
        StationCandidate station = data.stationCandidates().stream().filter(StationCandidate::placed).findFirst().orElseThrow();
        // These are the two ends of the station track: the near port is the station position
        // itself, and the far port is derived from that position and the rotation.
        for (BlockPos port : new BlockPos[] {station.stationPos(), StationGeometry.farPort(station.stationPos(), station.rotation())}) {
            assertEquals(StationGeometry.trackShape(station.rotation()), level.getBlockState(port).getValue(TrackBlock.SHAPE));
        }
        // Only a DONE edge with at least one curve is picked, so an edge made only of straight
        // runs cannot pass the graph check on its own.
        RailEdge route = data.edges().stream()
                .filter(edge -> edge.state() == EdgeState.DONE && !edge.plan().curves().isEmpty())
                .findFirst().orElseThrow();
        for (TrackPiece piece : route.plan().iteratePieces()) {
            assertInstanceOf(ITrackBlock.class, level.getBlockState(piece.pos()).getBlock(), piece::toString);
            // The block two above each piece must be air, which is the headroom kept clear over
            // built track.
            assertTrue(level.getBlockState(piece.pos().above(2)).isAir(), piece::toString);
        }
        assertTrue(CreateTrackCompat.shareCreateGraph(level, route.plan().firstPiece().pos(), route.plan().lastPiece().pos()));
        server.stop();
    }
}
