// Stand-in for the host's API (net.neoforged.neoforge.event.server.ServerStoppingEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server begins to stop, before the worlds are saved. */
public class ServerStoppingEvent extends ServerLifecycleEvent {

    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
