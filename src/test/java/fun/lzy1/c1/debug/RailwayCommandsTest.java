/*
 * Drives the /argrail command tree through the server's real dispatcher and checks the exact chat
 * replies. Each call to run clears the shared replies list, dispatches one command and returns a
 * copy of what came back, so every assertion sees only that command's output. The console source
 * and each test player feed the same list. The subcommands are run from the console in order:
 * status, scan, plan, retry, export and rebuild. Rebuild's integer bounds are then probed, and
 * finally an operator at level 2 is compared with a visitor at level 0.
 */
package fun.lzy1.c1.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7: /argrail through the server's dispatcher, from the console and from players. */
class RailwayCommandsTest {
    @TempDir
    Path gameDir;

    /**
     * Every reply sink in this class appends here; run clears it before each dispatch, so messages
     * never leak from one command into the next.
     */
    private final List<String> replies = new ArrayList<>();

    /**
     * The list is copied so that a later call to run, which clears replies, cannot change a result
     * the test still holds.
     */
    private List<String> run(MinecraftServer server, CommandSourceStack source, String command) {
        replies.clear();
        server.getCommands().performPrefixedCommand(source, command);
        return List.copyOf(replies);
    }

    @Test
    void subcommandsReachTheirHandlersAndLowLevelSourcesOrBadRadiiAreRefused() throws IOException {
        // The config turns off blocking initial generation and sets a planning radius of 3 chunks,
        // so start returns without the full first build.
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 3\nblockInitialGeneration = false\n");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 4242L, 4);
        server.start();
        RailwaySavedData data = RailwaySavedData.get(server.overworld());
        // The console stack has permission level 4 and sits at the centre of the spawn block, and
        // its messages go into replies.
        CommandSourceStack console = new CommandSourceStack(message -> replies.add(message.getString()),
                Vec3.atCenterOf(server.overworld().getSharedSpawnPos()), 4, "Server", server);

        // Before any scan the status line reports an empty network, with an empty states map.
        assertEquals(List.of("Railway: 0 anchors, 0 edges, states {}"), run(server, console, "argrail status"));
        // Scan answers with two lines: a confirmation, then a status line. Only the part before ",
        // states" is compared, because the per-state counts depend on the world.
        List<String> scan = run(server, console, "argrail scan");
        assertEquals("Scanned for villages", scan.getFirst());
        assertFalse(data.anchors().isEmpty());
        assertEquals("Railway: " + data.anchors().size() + " anchors, " + data.edges().size() + " edges",
                scan.get(1).substring(0, scan.get(1).indexOf(", states")));
        // Plan's first reply is the same scan confirmation, so a plan starts by scanning.
        assertEquals("Scanned for villages", run(server, console, "argrail plan").getFirst());
        // Both failed states count. The retry reply must quote this exact number, so with no
        // failures it reads "Retrying 0 failed edges".
        long failed = data.edges().stream()
                .filter(edge -> edge.state() == EdgeState.FAILED_RETRYABLE || edge.state() == EdgeState.FAILED_FATAL).count();
        assertEquals(List.of("Retrying " + failed + " failed edges"), run(server, console, "argrail retry"));
        assertEquals(List.of("Exported the railway network to the log"), run(server, console, "argrail export"));
        // The edge count in the reply depends on the world, so only its shape is checked;
        // replies::toString prints what was received if the match fails.
        assertTrue(run(server, console, "argrail rebuild 64").getFirst().matches("Rebuilding \\d+ edges"), replies::toString);

        // Rebuild's radius argument is bounded to 1..4096. Zero is refused by the dispatcher with
        // an error line and a context line that point at the bad token.
        assertEquals(List.of("Integer must not be less than 1, found 0", "... rebuild 0<--[HERE]"),
                run(server, console, "argrail rebuild 0"));
        // 4097 is one above the upper bound and gets the matching "more than" message.
        assertEquals("Integer must not be more than 4096, found 4097", run(server, console, "argrail rebuild 4097").getFirst());

        ServerPlayer operator = player(server, "Op", 2);
        ServerPlayer visitor = player(server, "Visitor", 0);
        // An operator at level 2 is allowed to run status and gets the status line.
        assertTrue(run(server, operator.createCommandSourceStack(), "/argrail status").getFirst().startsWith("Railway: "),
                replies::toString);
        // A level-0 player is told the command is unknown right at "argrail", so the whole tree is
        // hidden from sources without enough permission.
        assertEquals(List.of("Unknown or incomplete command, see below for error", "argrail<--[HERE]"),
                run(server, visitor.createCommandSourceStack(), "/argrail status"));
        server.stop();
    }

    /**
     * Creates a player with the given permission level, routes its messages into replies and adds
     * it to the player list, so its command stack can be used with run.
     */
    private ServerPlayer player(MinecraftServer server, String name, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), name), permissionLevel);
        player.setMessageSink(message -> replies.add(message.getString()));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
