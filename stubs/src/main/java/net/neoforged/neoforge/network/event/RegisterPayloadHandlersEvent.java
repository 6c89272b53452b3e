// Stand-in for the host's API (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod's bus during start so mods register their payloads. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {

    /** A registrar whose payloads carry the given protocol version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
