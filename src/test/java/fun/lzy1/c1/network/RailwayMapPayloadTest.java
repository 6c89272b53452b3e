/*
 * Checks the map payload's stream codec. An encode then decode of a payload with negative, large
 * and zero coordinates, both flag values and two edge states must give back an equal payload. Two
 * hand-written buffers, laid out as the test writes them (UUID, long, anchor count, then two ints
 * and a kind byte per anchor), must be refused with IllegalArgumentException. One has too large an
 * anchor count, the other an anchor kind byte past the last constant.
 */
package fun.lzy1.c1.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class RailwayMapPayloadTest {
    @Test
    void streamCodecRoundTrips() {
        RailwayMapPayload payload = new RailwayMapPayload(UUID.randomUUID(), 42L,
                List.of(new RailwayMapPayload.MapAnchor(-5, 9, AnchorKind.STATION)),
                List.of(new RailwayMapPayload.MapLine(1, 2, -300, 4000, EdgeState.DONE, false),
                        new RailwayMapPayload.MapLine(0, 0, 0, 16, EdgeState.BLOCKS_PENDING, true)));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        RailwayMapPayload.STREAM_CODEC.encode(buffer, payload);
        // Equality of the decoded payload with the original covers every field and list element.
        assertEquals(payload, RailwayMapPayload.STREAM_CODEC.decode(buffer));
    }

    @Test
    void decodeRefusesBadCountsAndOrdinals() {
        RegistryFriendlyByteBuf tooMany = new RegistryFriendlyByteBuf(Unpooled.buffer());
        tooMany.writeUUID(UUID.randomUUID());
        tooMany.writeLong(1L);
        // An anchor count of 100,001 is refused during decode, right after the header.
        tooMany.writeVarInt(100_001);
        assertThrows(IllegalArgumentException.class, () -> RailwayMapPayload.STREAM_CODEC.decode(tooMany));

        RegistryFriendlyByteBuf badKind = new RegistryFriendlyByteBuf(Unpooled.buffer());
        badKind.writeUUID(UUID.randomUUID());
        badKind.writeLong(1L);
        badKind.writeVarInt(1);
        badKind.writeInt(0);
        badKind.writeInt(0);
        // The byte equals the number of kinds, so it is the first ordinal with no constant, one
        // past the highest valid index.
        badKind.writeByte(AnchorKind.values().length);
        assertThrows(IllegalArgumentException.class, () -> RailwayMapPayload.STREAM_CODEC.decode(badKind));
    }
}
