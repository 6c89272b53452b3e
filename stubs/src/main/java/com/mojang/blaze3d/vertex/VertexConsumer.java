// Stand-in for the host's API (com.mojang.blaze3d.vertex.VertexConsumer): written from the mod's calls, plain but working.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Takes vertices one by one: a position, then its colour, texture coordinates and light. */
public interface VertexConsumer {

    /** Starts a vertex at the given position. */
    VertexConsumer addVertex(float x, float y, float z);

    /** Starts a vertex at the position transformed by the matrix. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    /** Colour of the current vertex as packed ARGB. */
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    /** Packed block and sky light of the current vertex. */
    VertexConsumer setLight(int packedLight);
}
