// Stand-in for the host's API (net.neoforged.fml.event.IModBusEvent): marker for events posted on a mod's own bus.
package net.neoforged.fml.event;

/** Events implementing this are posted on each mod's bus, not on the game bus. */
public interface IModBusEvent {
}
