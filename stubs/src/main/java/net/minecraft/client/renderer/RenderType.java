// Stand-in for the host's API (net.minecraft.client.renderer.RenderType): written from the mod's calls, plain but working.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How a batch of vertices is drawn: its kind and the texture it samples. */
public record RenderType(String name, ResourceLocation texture) {

    /** Textured, full-bright quads, as text and map markers use. */
    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }
}
