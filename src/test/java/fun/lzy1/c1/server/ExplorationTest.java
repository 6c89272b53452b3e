/*
 * Starts a dedicated server, checks that no anchor lies near a point 3000 blocks out on both axes,
 * then moves a joined player there. For up to 4000 ticks it looks for two things: a DONE edge with
 * at least one piece whose from-anchor lies near that point, and a placed station candidate near
 * it. A village anchor must also have been found there, and every piece of the built edge must be
 * a Create track block.
 */
package fun.lzy1.c1.server;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.trains.track.ITrackBlock;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: a player who walks far from spawn gets villages located, a station placed and new track built there. */
class ExplorationTest {
    /**
     * Only x and z of this point are used by nearFar; the y value is where the player is put.
     */
    private static final BlockPos FAR = new BlockPos(3000, 90, 3000);

    @TempDir
    Path gameDir;

    private static boolean nearFar(BlockPos pos) {
        // "Near" is a square of ±768 blocks on x and z, with height ignored. For example, (2300,
        // y, 3700) is inside and (2200, y, 3000) is not.
        return Math.abs(pos.getX() - FAR.getX()) <= 768 && Math.abs(pos.getZ() - FAR.getZ()) <= 768;
    }

    @Test
    void playerFarFromSpawnLeadsToALocatedVillageAPlacedStationAndABuiltEdge() throws IOException {
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 16\nblockingGenerationRadiusChunks = 8\n");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 1L, 10);
        server.start();
        ServerLevel level = server.overworld();
        RailwaySavedData data = RailwaySavedData.get(level);
        // An edge counts as far when its from-anchor exists and lies in the square; an unknown
        // anchor id makes it false.
        Predicate<RailEdge> farEdge = edge -> data.anchor(edge.from()).map(RailAnchor::pos).filter(ExplorationTest::nearFar).isPresent();
        // Precondition: generation around spawn must not already reach the far area, or the test
        // would prove nothing.
        assertTrue(data.anchors().stream().noneMatch(anchor -> nearFar(anchor.pos())));

        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Alex"), 0);
        server.getPlayerList().placeNewPlayer(player);
        // The player is moved only after joining the player list; everything near FAR then has to
        // come from the ticks that follow.
        player.setPos(FAR.getX(), FAR.getY(), FAR.getZ());
        Optional<RailEdge> built = Optional.empty();
        boolean stationPlaced = false;
        for (int tick = 0; tick < 4000 && (built.isEmpty() || !stationPlaced); tick++) {
            server.tickServer();
            // nextPiece > 0 rules out a DONE edge that placed no piece.
            built = data.edges().stream().filter(farEdge).filter(edge -> edge.state() == EdgeState.DONE && edge.nextPiece() > 0).findFirst();
            stationPlaced = data.stationCandidates().stream().anyMatch(station -> station.placed() && nearFar(station.stationPos()));
        }

        assertTrue(stationPlaced);
        assertTrue(data.anchors().stream().anyMatch(anchor -> anchor.kind() == AnchorKind.VILLAGE && nearFar(anchor.pos())));
        // orElseThrow fails here if no far edge was built within 4000 ticks.
        for (TrackPiece piece : built.orElseThrow().plan().iteratePieces()) {
            assertInstanceOf(ITrackBlock.class, level.getBlockState(piece.pos()).getBlock(), piece::toString);
        }
        server.stop();
    }
}
