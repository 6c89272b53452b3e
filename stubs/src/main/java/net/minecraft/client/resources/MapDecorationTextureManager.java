// Stand-in for the host's API (net.minecraft.client.resources.MapDecorationTextureManager): the map marker atlas.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

/** Lays the map decoration types side by side in one atlas and finds each decoration's sprite. */
public class MapDecorationTextureManager {

    public static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/map_decorations.png");

    private final Map<MapDecorationType, TextureAtlasSprite> sprites = new HashMap<>();

    public MapDecorationTextureManager(List<MapDecorationType> types) {
        float slot = 1.0F / types.size();
        for (int i = 0; i < types.size(); i++) {
            sprites.put(types.get(i), new TextureAtlasSprite(ATLAS, i * slot, 0.0F, (i + 1) * slot, 1.0F));
        }
    }

    public TextureAtlasSprite get(MapDecoration decoration) {
        TextureAtlasSprite sprite = sprites.get(decoration.type());
        // An unknown type throws here, where Minecraft's atlas would give its missing-texture
        // sprite.
        if (sprite == null) {
            throw new IllegalArgumentException("no sprite for map decoration " + decoration.type().assetId());
        }
        return sprite;
    }
}
