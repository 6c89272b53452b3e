/*
 * Starts a server with small radii, joins one player and ticks once, which must leave exactly one
 * active background window. It then calls the registered map-request handler through a context
 * that returns that player and records every reply. Two requests before stop must get the same
 * payload object, which shows the map is cached. After stop, the window count must be zero, and
 * the next request must get a new object with equal content, so the cache was dropped while the
 * map data stayed the same.
 */
package fun.lzy1.c1.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fun.lzy1.c1.TestHost;
import fun.lzy1.c1.network.RailwayMapPayload;
import fun.lzy1.c1.network.RailwayMapRequestPayload;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10: stopping the server shuts the railway services down and drops the cached map. */
class ServerStopTest {
    @TempDir
    Path gameDir;

    @Test
    @SuppressWarnings("unchecked")
    void stopShutsTheServicesDownAndClearsTheMapCache() throws IOException {
        TestHost.loadMods(Dist.DEDICATED_SERVER, gameDir, "initialPlanningRadiusChunks = 2\nblockingGenerationRadiusChunks = 2\ndynamicPlanRadiusChunks = 8\n"
                        + "idlePlanBaseRadiusChunks = 8\nexplorationLocateRadiusChunks = 8\n");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), 5L, 4);
        server.start();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Explorer"), 0);
        server.getPlayerList().placeNewPlayer(player);
        // One tick after the player joins is enough for the service to open a window for that
        // player.
        server.tickServer();
        assertEquals(1, RailwayBackgroundService.activeWindowCount(level));

        // The registry hands back a handler for an untyped payload, so the handler is cast to the
        // request type here; this is the unchecked cast the annotation covers.
        IPayloadHandler<RailwayMapRequestPayload> handler = (IPayloadHandler<RailwayMapRequestPayload>)
                NetworkRegistry.get(RailwayMapRequestPayload.TYPE.id()).handler();
        List<CustomPacketPayload> replies = new ArrayList<>();
        // The context gives the handler the joined player and appends each reply in order, so
        // replies.get(n) is the answer to the (n+1)th request.
        IPayloadContext context = new IPayloadContext() {
            @Override
            public Entity player() {
                return player;
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                replies.add(payload);
            }
        };
        handler.handle(RailwayMapRequestPayload.INSTANCE, context);
        handler.handle(RailwayMapRequestPayload.INSTANCE, context);
        // Both answers are the same instance, so the second request was served from the cached
        // map.
        assertSame(replies.get(0), replies.get(1));

        server.stop();
        assertEquals(0, RailwayBackgroundService.activeWindowCount(level));
        handler.handle(RailwayMapRequestPayload.INSTANCE, context);
        // After stop the answer is a new object but equal to the first, so the map was built again
        // from the unchanged data.
        assertNotSame(replies.get(0), replies.get(2));
        assertEquals(replies.get(0), replies.get(2));
        assertTrue(replies.get(2) instanceof RailwayMapPayload);
    }
}
