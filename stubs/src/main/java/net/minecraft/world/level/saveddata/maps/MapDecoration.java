// Stand-in for the host's API (net.minecraft.world.level.saveddata.maps.MapDecoration): written from the mod's calls, plain but working.
package net.minecraft.world.level.saveddata.maps;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** A marker on a map: its kind, map position, rotation (0-15) and optional name. */
public record MapDecoration(MapDecorationType type, byte x, byte y, byte rot, Optional<Component> name) {
}
