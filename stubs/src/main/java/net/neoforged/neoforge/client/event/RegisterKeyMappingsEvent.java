// Stand-in for the host's API (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): written from the mod's calls, plain but working.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus during client start so mods add their key mappings to the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    private final List<KeyMapping> mappings;

    /** Registered mappings are appended to the given list (the client's key options). */
    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) {
        this.mappings = mappings;
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
