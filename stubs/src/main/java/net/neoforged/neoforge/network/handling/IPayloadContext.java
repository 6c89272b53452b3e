// Stand-in for the host's API (net.neoforged.neoforge.network.handling.IPayloadContext): written from the mod's calls, plain but working.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;

/** What a payload handler knows about the connection the payload came through. */
public interface IPayloadContext {

    /** The receiving side's player: the sender on a server, the local player on a client. */
    Entity player();

    /** Sends a payload back to the other end of the connection. */
    void reply(CustomPacketPayload payload);
}
