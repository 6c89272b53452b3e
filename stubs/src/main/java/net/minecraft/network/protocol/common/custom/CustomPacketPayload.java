// Stand-in for the host's API (net.minecraft.network.protocol.common.custom.CustomPacketPayload): written from the mod's calls, plain but working.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod packet; its Type names it on the wire. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id under which a payload kind is registered and sent. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
