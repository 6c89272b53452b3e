// Stand-in for the host's API (net.minecraft.client.renderer.texture.TextureAtlasSprite): written from the mod's calls, plain but working.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** One image inside a texture atlas: the atlas and the sprite's texture-coordinate rectangle there. */
public class TextureAtlasSprite {

    private final ResourceLocation atlasLocation;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, float u0, float v0, float u1, float v1) {
        this.atlasLocation = atlasLocation;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
