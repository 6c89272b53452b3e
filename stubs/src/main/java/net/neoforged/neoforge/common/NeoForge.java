// Stand-in for the host's API (net.neoforged.neoforge.common.NeoForge): written from the mod's calls, plain but working.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game event bus, on which server, tick, command and client game events are posted. */
public final class NeoForge {

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
