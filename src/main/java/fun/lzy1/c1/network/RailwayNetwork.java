/*
 * Registers the map request and map data payloads and routes them. A client request makes the
 * server take the overworld's railway saved data, build or reuse a snapshot, and reply to the
 * sender. An incoming snapshot on the client is passed to RailwayMapClientState. Snapshots are
 * cached per saved-data object and reused while session id and revision still match.
 */
package fun.lzy1.c1.network;

import fun.lzy1.c1.client.RailwayMapClientState;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RailwayNetwork {

    /**
     * Weak keys let an entry disappear once its saved-data object is no longer referenced
     * elsewhere.
     */
    private static final Map<RailwaySavedData, RailwayMapPayload> MAP_CACHE = new WeakHashMap<>();

    private RailwayNetwork() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RailwayNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "2" is the version string for this payload set.
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToServer(
            RailwayMapRequestPayload.TYPE,
            RailwayMapRequestPayload.STREAM_CODEC,
            RailwayNetwork::handleRequest
        );
        registrar.playToClient(
            RailwayMapPayload.TYPE,
            RailwayMapPayload.STREAM_CODEC,
            RailwayNetwork::handleMapData
        );
    }

    private static void handleRequest(RailwayMapRequestPayload payload, IPayloadContext context) {
        // Requests that do not come from a server player are ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // Map data is always taken from the overworld, whichever dimension the player is in.
        RailwaySavedData data = RailwaySavedData.get(server.overworld());
        context.reply(Objects.requireNonNull(cachedPayload(data)));
    }

    private static void handleMapData(RailwayMapPayload payload, IPayloadContext context) {
        RailwayMapClientState.receive(Objects.requireNonNull(payload));
    }

    private static RailwayMapPayload cachedPayload(RailwaySavedData data) {
        RailwayMapPayload cached = MAP_CACHE.get(data);
        // A cached snapshot is reused only if both its session id and its revision match the saved
        // data. Any other state triggers a full rebuild, which then replaces the entry.
        if (cached != null
            && cached.sessionId().equals(data.mapSessionId())
            && cached.revision() == data.mapRevision()) {
            return cached;
        }
        RailwayMapPayload rebuilt = RailwayMapPayload.from(data);
        MAP_CACHE.put(data, rebuilt);
        return rebuilt;
    }

    public static void resetServerCache() {
        MAP_CACHE.clear();
    }
}
