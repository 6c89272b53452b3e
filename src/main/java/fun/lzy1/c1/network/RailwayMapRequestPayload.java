/*
 * A client-to-server request for the railway map that carries no data. The unit codec writes
 * nothing and decodes every message as INSTANCE. RailwayNetwork answers each request with a
 * RailwayMapPayload.
 */
package fun.lzy1.c1.network;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RailwayMapRequestPayload() implements CustomPacketPayload {

    /**
     * This single shared instance is what the codec returns on decode, so no new object is created
     * for each request.
     */
    @Nonnull
    public static final RailwayMapRequestPayload INSTANCE = new RailwayMapRequestPayload();
    @Nonnull
    public static final CustomPacketPayload.Type<RailwayMapRequestPayload> TYPE = new CustomPacketPayload.Type<>(Objects.requireNonNull(ResourceLocation.fromNamespaceAndPath("automaticrailwaygeneration", "map_request")));

    @Nonnull
    public static final StreamCodec<RegistryFriendlyByteBuf, RailwayMapRequestPayload> STREAM_CODEC = Objects.requireNonNull(StreamCodec.unit(INSTANCE));

    @Nonnull
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
