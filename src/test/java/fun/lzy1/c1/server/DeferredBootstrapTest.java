/*
 * Runs a dedicated server with a bootstrap delay of 40 ticks and track placement capped at 8 per
 * tick, with one player joined. It checks that nothing is created until the 40th tick, and that
 * right after it anchors exist but no edge is done. After that, each edge's nextPiece is tracked
 * tick by tick, so the pieces added across all edges in one tick can be summed and held to the
 * cap. The test ends when an edge with more than 8 pieces is done, and each of its pieces must be
 * a Create track block.
 */
package fun.lzy1.c1.server;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.trains.track.ITrackBlock;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: with blockInitialGeneration=false the bootstrap waits for its delay, then track is built tick by tick. */
class DeferredBootstrapTest {
    @TempDir
    Path gameDir;

    @Test
    void bootstrapWaitsForItsDelayThenBuildsTrackWithinTheBlockBudget() throws IOException {
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "blockInitialGeneration = false\nbootstrapDelayTicks = 40\nmaxBlocksPerTick = 8\n"
                        + "initialPlanningRadiusChunks = 16\n");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 1L, 6);
        server.start();
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Alex"), 0));
        ServerLevel level = server.overworld();
        RailwaySavedData data = RailwaySavedData.get(level);
        // Ticks 1 to 39: the network must still be empty after 39 ticks.
        for (int tick = 1; tick < 40; tick++) {
            server.tickServer();
        }
        assertTrue(data.anchors().isEmpty(), "bootstrap ran before its delay");
        // The 40th tick runs the bootstrap. Anchors appear, but no edge is already DONE, so the
        // track is not built in the same tick.
        server.tickServer();
        assertTrue(!data.anchors().isEmpty() && data.edges().stream().noneMatch(edge -> edge.state() == EdgeState.DONE));

        // Maps each edge id to the nextPiece seen on the previous tick; a new edge counts from 0.
        Map<UUID, Integer> built = new HashMap<>();
        Optional<RailEdge> done = Optional.empty();
        for (int tick = 0; tick < 3000 && done.isEmpty(); tick++) {
            server.tickServer();
            int placedThisTick = 0;
            for (RailEdge edge : data.edges()) {
                Integer before = built.put(edge.id(), edge.nextPiece());
                // Growth is clamped at zero, so an edge whose nextPiece drops is not counted as
                // negative. For example, going from 5 to 9 adds 4.
                placedThisTick += Math.max(0, edge.nextPiece() - (before == null ? 0 : before));
            }
            assertTrue(placedThisTick <= 8, "track pieces placed in one tick: " + placedThisTick);
            // More than 8 pieces at no more than 8 per tick means the finished edge took at least
            // two ticks to build.
            done = data.edges().stream().filter(edge -> edge.state() == EdgeState.DONE && edge.nextPiece() > 8).findFirst();
        }
        // orElseThrow fails the test if no such edge finished within 3000 ticks.
        for (TrackPiece piece : done.orElseThrow().plan().iteratePieces()) {
            assertInstanceOf(ITrackBlock.class, level.getBlockState(piece.pos()).getBlock(), piece::toString);
        }
        server.stop();
    }
}
