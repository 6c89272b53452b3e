// Stand-in for the host's API (net.neoforged.neoforge.network.registration.NetworkRegistry): the table of registered payloads.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Every registered payload by its type id, as the registrars filled it. */
public final class NetworkRegistry {

    /** One payload: its type, codec, handler, direction (true: to the server) and protocol version. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            boolean toServer,
            String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();

    static void register(Registration<?> registration) {
        REGISTRATIONS.put(registration.type().id(), registration);
    }

    /** The registration for a type id, or null when none was made. */
    public static Registration<?> get(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }
}
