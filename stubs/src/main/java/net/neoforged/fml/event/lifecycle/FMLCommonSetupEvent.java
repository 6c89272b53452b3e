// Stand-in for the host's API (net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent): written from the mod's calls, plain but working.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus once all mods are constructed and their configs loaded. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
