// Stand-in for the host's API (net.minecraft.world.level.saveddata.maps.MapDecorationType): a kind of map marker.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

/** A kind of map marker, named by the id of its sprite. */
public record MapDecorationType(ResourceLocation assetId) {
}
