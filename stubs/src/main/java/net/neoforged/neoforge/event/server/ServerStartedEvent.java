// Stand-in for the host's API (net.neoforged.neoforge.event.server.ServerStartedEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server has started, right before it begins ticking. */
public class ServerStartedEvent extends ServerLifecycleEvent {

    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
