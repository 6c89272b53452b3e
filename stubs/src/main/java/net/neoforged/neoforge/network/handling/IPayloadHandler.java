// Stand-in for the host's API (net.neoforged.neoforge.network.handling.IPayloadHandler): the handler a payload is registered with.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handles one received payload on the receiving side's main thread. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
