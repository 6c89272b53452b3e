// Stand-in for the host's API (net.minecraft.client.renderer.MultiBufferSource): vertex buffers per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);

    /** One finished vertex. */
    record Vertex(float x, float y, float z, int color, float u, float v, int light) {
    }

    /** Collects vertices per render type until {@link #endBatch()} hands them to the drawer. */
    class BufferSource implements MultiBufferSource {
        private final BiConsumer<RenderType, List<Vertex>> drawer;
        private final Map<RenderType, Builder> builders = new LinkedHashMap<>();

        public BufferSource(BiConsumer<RenderType, List<Vertex>> drawer) {
            this.drawer = drawer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new Builder());
        }

        /** Draws every collected batch and empties the buffers. */
        public void endBatch() {
            for (Map.Entry<RenderType, Builder> entry : builders.entrySet()) {
                Builder builder = entry.getValue();
                builder.finishVertex();
                if (!builder.vertices.isEmpty()) {
                    drawer.accept(entry.getKey(), List.copyOf(builder.vertices));
                }
            }
            builders.clear();
        }
    }

    /** Builds vertices field by field; a vertex is finished when the next one starts. */
    final class Builder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private boolean open;
        private float x;
        private float y;
        private float z;
        private int color = -1;
        private float u;
        private float v;
        private int light;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            finishVertex();
            this.x = x;
            this.y = y;
            this.z = z;
            color = -1;
            u = 0.0F;
            v = 0.0F;
            light = 0;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            light = packedLight;
            return this;
        }

        private void finishVertex() {
            if (open) {
                vertices.add(new Vertex(x, y, z, color, u, v, light));
                open = false;
            }
        }
    }
}
