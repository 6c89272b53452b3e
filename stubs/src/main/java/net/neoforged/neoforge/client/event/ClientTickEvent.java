// Stand-in for the host's API (net.neoforged.neoforge.client.event.ClientTickEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {

    /** Posted after the client has ticked its screen and input. */
    public static class Post extends ClientTickEvent {
    }
}
