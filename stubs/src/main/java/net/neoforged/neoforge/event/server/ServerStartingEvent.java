// Stand-in for the host's API (net.neoforged.neoforge.event.server.ServerStartingEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the worlds are loaded, before the first tick. */
public class ServerStartingEvent extends ServerLifecycleEvent {

    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
