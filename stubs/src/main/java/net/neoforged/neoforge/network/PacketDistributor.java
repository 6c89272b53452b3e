// Stand-in for the host's API (net.neoforged.neoforge.network.PacketDistributor): written from the mod's calls, plain but working.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads over the client's connection: each is encoded with its registered codec into a
 * buffer, then decoded and handled on the receiving side's thread.
 */
public final class PacketDistributor {

    /** The client's link to its server: the player on each side and the thread each side runs on. */
    public record Connection(Entity serverPlayer, Entity clientPlayer, Executor serverThread, Executor clientThread) {
    }

    private static volatile Connection connection;

    /** Called by the client when it joins a server. */
    public static void connect(Connection newConnection) {
        connection = newConnection;
    }

    /** Called by the client when it leaves the server. */
    public static void disconnect() {
        connection = null;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("not connected to a server");
        }
        send(current, payload, true);
    }

    private static void send(Connection link, CustomPacketPayload payload, boolean toServer) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered to go to the "
                    + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        encode(registration, buffer, payload);
        Context context = new Context(link, toServer);
        (toServer ? link.serverThread() : link.clientThread()).execute(() -> receive(registration, buffer, context));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(NetworkRegistry.Registration<T> registration,
            RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
        registration.codec().encode(buffer, (T) payload);
    }

    private static <T extends CustomPacketPayload> void receive(NetworkRegistry.Registration<T> registration,
            RegistryFriendlyByteBuf buffer, IPayloadContext context) {
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, context);
    }

    /** The receiving side's view: its own player, and replies that travel the other way. */
    private record Context(Connection link, boolean onServer) implements IPayloadContext {
        @Override
        public Entity player() {
            return onServer ? link.serverPlayer() : link.clientPlayer();
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            send(link, payload, !onServer);
        }
    }
}
