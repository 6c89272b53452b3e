/*
 * Runs two starts against the same world folder and compares the state before and after each
 * restart. The status helper runs the status command and returns its replies as one string, so
 * both runs can be compared by text. The first test saves a hand-made network with generation off,
 * then restarts with a different seed and new radii, capturing stderr during the start. It expects
 * the same status, the first seed and a message saying the bootstrap was skipped. The second test
 * builds track, ticks once, restarts, and checks the edge, its blocks, its graph and the game
 * clock.
 */
package fun.lzy1.c1.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.ITrackBlock;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9/J10: the railway saved at stop is loaded on the next start, and a complete network skips the
 * blocking bootstrap; the built track, its graph and the game time come back with the world.
 */
class ServerRestartTest {
    @TempDir
    Path gameDir;

    /**
     * Runs "argrail status" as a permission-level-4 source at the origin and joins the reply lines
     * with newlines, so two calls compare as plain strings.
     */
    private static String status(MinecraftServer server) {
        List<String> replies = new ArrayList<>();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> replies.add(message.getString()),
                Vec3.ZERO, 4, "Server", server), "argrail status");
        return String.join("\n", replies);
    }

    @Test
    void savedNetworkComesBackAndACompleteOneSkipsTheBlockingBootstrap() throws IOException {
        Path world = gameDir.resolve("world");
        // World generation is off, so the data holds only the two anchors and the one edge added
        // below, and the expected status text is exact.
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "enableWorldRailGeneration = false\n");
        MinecraftServer first = new MinecraftServer(world, 77L, 4);
        first.start();
        RailwaySavedData data = RailwaySavedData.get(first.overworld());
        BlockPos spawn = first.overworld().getSharedSpawnPos();
        RailAnchor spawnAnchor = data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, spawn));
        RailAnchor station = data.addAnchor(RailAnchor.create(AnchorKind.STATION, spawn.offset(200, 0, 0)));
        // The new edge is set to DONE directly, without a plan, which gives the state map {DONE=1}
        // seen in the expected text.
        data.addEdge(RailEdge.create(spawnAnchor.id(), station.id())).state(EdgeState.DONE);
        // This marks the data as changed so the hand-made anchors and edge are written into the
        // file that is checked right after stop.
        data.changed();
        String before = status(first);
        first.stop();
        assertTrue(Files.exists(world.resolve("data/automaticrailwaygeneration.dat")));

        // The reload drops the enableWorldRailGeneration line and uses small radii, so any skip of
        // the bootstrap must come from the loaded network.
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 2\nblockingGenerationRadiusChunks = 2\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is captured only around start, where the skip message is logged; the finally
        // block restores the stream even if start throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        // Seed 1 differs from the 77 used in the first run, and the assertion below expects the
        // saved seed 77 to win.
        MinecraftServer second = new MinecraftServer(world, 1L, 4);
        try {
            second.start();
        } finally {
            System.setErr(stderr);
        }
        assertEquals("Railway: 2 anchors, 1 edges, states {DONE=1}", before);
        assertEquals(before, status(second));
        // The constructor was given seed 1, so reading 77 back shows the level came from the saved
        // world.
        assertEquals(77L, second.overworld().getSeed());
        assertTrue(log.toString(StandardCharsets.UTF_8)
                .contains("Skipping blocking initial railway bootstrap for existing world: 2 anchors, 1 edges"), log::toString);
        second.stop();
    }

    @Test
    void builtTrackStaysInTheWorldAndInOneGraphAndTheClockRunsOn() throws IOException {
        Path world = gameDir.resolve("world");
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 16\nblockingGenerationRadiusChunks = 8\n");
        MinecraftServer first = new MinecraftServer(world, 1L, 4);
        first.start();
        first.tickServer();
        // This is the time after one tick, and it is recorded before stop so it can be compared
        // with the time after the restart.
        long time = first.overworld().getGameTime();
        RailEdge built = RailwaySavedData.get(first.overworld()).edges().stream()
                .filter(edge -> edge.state() == EdgeState.DONE && !edge.plan().curves().isEmpty())
                .findFirst().orElseThrow();
        first.stop();

        // No mods are reloaded, so the second start uses the same radii as the first.
        MinecraftServer second = new MinecraftServer(world, 1L, 4);
        second.start();
        ServerLevel level = second.overworld();
        RailEdge loaded = RailwaySavedData.get(level).edges().stream()
                .filter(edge -> edge.id().equals(built.id())).findFirst().orElseThrow();
        assertEquals(EdgeState.DONE, loaded.state());
        for (TrackPiece piece : loaded.plan().iteratePieces()) {
            assertInstanceOf(ITrackBlock.class, level.getBlockState(piece.pos()).getBlock(), piece::toString);
        }
        // The ends are joined only through the restored curves' block entities.
        assertTrue(CreateTrackCompat.shareCreateGraph(level, loaded.plan().firstPiece().pos(), loaded.plan().lastPiece().pos()));
        // The clock resumes at the saved value, and exactly one tick later it has advanced by
        // exactly one.
        assertEquals(time, level.getGameTime());
        second.tickServer();
        assertEquals(time + 1, level.getGameTime());
        second.stop();
    }
}
