// Stand-in for the host's API (net.minecraft.world.level.saveddata.maps.MapDecorationTypes): written from the mod's calls, plain but working.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

/** The known map marker kinds. */
public final class MapDecorationTypes {

    public static final MapDecorationType PLAYER =
            new MapDecorationType(ResourceLocation.fromNamespaceAndPath("minecraft", "player"));
}
