/*
 * Runs a full client and an integrated server in one test and walks the map through its life.
 * Generation is turned off in the settings file, a player joins, and two anchors and one finished
 * edge are put into the server's saved data before M is pressed. Each server tick followed by a
 * client tick carries a request and its answer across the connection, so the client's revision can
 * be compared with the server's. The test then checks drawing, the Fit button, a refresh after the
 * data changes, closing on M, and clearing on logout.
 */
package fun.lzy1.c1.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * J8: key M opens the map, which asks the integrated server, draws the answer, frames it with Fit,
 * asks again every 100 ticks and closes on M; logging out clears it. Generation is off, so the
 * test lays out the network itself: a built line 2000 blocks east of spawn and a planned one north.
 */
class RailwayMapScreenTest {

    private static final int DONE = 0xFF55D67A;
    private static final int ANCHOR = 0xFFFFCF5A;

    @Test
    void keyOpensMapThatShowsTheServersNetwork(@TempDir Path gameDir) throws IOException {
        Minecraft minecraft = new Minecraft(427, 240);
        // With world generation off, the only network on the map is the one the test builds below.
        TestHost.loadMods(Dist.CLIENT, gameDir, "enableWorldRailGeneration = false\n");
        // The mod's key listeners have to run before keyPress, or pressing M would have no mapping
        // to trigger.
        ModLoader.postModBusEvent(new RegisterKeyMappingsEvent(new ArrayList<>()));
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 1L, 4);
        server.start();
        ServerPlayer serverPlayer = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Alex"), 0);
        server.getPlayerList().placeNewPlayer(serverPlayer);
        BlockPos spawn = serverPlayer.blockPosition();
        RailwaySavedData data = RailwaySavedData.get(server.overworld());
        RailAnchor home = data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, spawn));
        RailAnchor east = data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, spawn.offset(2000, 0, 0)));
        RailEdge built = RailEdge.create(home.id(), east.id());
        // One straight XO run covers spawn to 2000 blocks east; the edge is then set to DONE so
        // the server reports it as a built line.
        built.solved(new RailPlan(List.of(new TrackRun(spawn, spawn.offset(2000, 0, 0), TrackShape.XO, false, false)), List.of()));
        built.state(EdgeState.DONE);
        data.addEdge(built);

        LocalPlayer player = new LocalPlayer(serverPlayer.getUUID());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        // The connection links the server player to the local player and hands incoming work to
        // server.execute; the client side targets this client object.
        PacketDistributor.connect(new PacketDistributor.Connection(serverPlayer, player, server::execute, minecraft));
        minecraft.player = player;
        // The login event is posted by hand, since nothing else here joins the client to the
        // world.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));

        minecraft.keyPress(GLFW.GLFW_KEY_M);
        minecraft.tick();
        assertInstanceOf(RailwayMapScreen.class, minecraft.screen);
        // The opening request is handled on this server tick and the answer lands on the next
        // client tick, after which the client holds the server's current revision.
        server.tickServer();
        minecraft.tick();
        assertEquals(data.mapRevision(), RailwayMapClientState.revision());
        BufferedImage map = minecraft.render();
        // Centred on the player at 4 blocks per pixel: the line runs east to the frame's edge and
        // its far anchor lies outside.
        int y = Math.round(120 + (spawn.getZ() - (float) player.getZ()) / 4);
        // The check starts 16 px east of the centre column 214 and runs to 403, so the line must
        // reach the frame's right side.
        for (int x = 230; x < 404; x++) {
            assertEquals(DONE, map.getRGB(x, y), "built line at x " + x);
        }
        // The east anchor, 2000 blocks away, would sit about 500 px from the centre, far outside
        // the frame, so no anchor pixel appears yet.
        assertEquals(0, count(map, ANCHOR));
        // The button's position is measured from the bottom-right corner: 22 px in from both edges
        // and 60 px further left.
        assertEquals(0xFF474F57, map.getRGB(427 - 22 - 60, 240 - 22 + 4), "the Fit button is drawn");

        // The click lands 4 px lower than the pixel checked above, still inside the button.
        minecraft.mouseClicked(427 - 22 - 60, 240 - 22 + 8, 0);
        assertTrue(count(minecraft.render(), ANCHOR) > 0, "Fit brings the far anchor into view");

        // Adding an anchor and an unsolved edge while the screen is open changes the data; only
        // the screen's periodic request can bring that to the client.
        RailAnchor north = data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, spawn.offset(0, 0, -1500)));
        data.addEdge(RailEdge.create(home.id(), north.id()));
        long before = RailwayMapClientState.revision();
        // One hundred paired ticks give the screen's timer room to send a new request and receive
        // its answer.
        for (int tick = 0; tick < 100; tick++) {
            server.tickServer();
            minecraft.tick();
        }
        assertTrue(RailwayMapClientState.revision() > before);
        // Both edges come back as lines, including the unbuilt one.
        assertEquals(2, RailwayMapClientState.latest().lines().size());

        minecraft.keyPress(GLFW.GLFW_KEY_M);
        minecraft.tick();
        // Closing is checked only after two client ticks following the key press.
        minecraft.tick();
        assertNull(minecraft.screen);

        // Logging out empties the stored lines, so the next session starts without the old map.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        assertTrue(RailwayMapClientState.latest().lines().isEmpty());
    }

    /**
     * Counts pixels of exactly this colour, which tells whether any anchor marker is visible.
     */
    private static int count(BufferedImage image, int color) {
        int found = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                found += image.getRGB(x, y) == color ? 1 : 0;
            }
        }
        return found;
    }
}
