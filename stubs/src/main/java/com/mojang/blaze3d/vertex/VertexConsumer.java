// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.blaze3d.vertex;

/** Receives vertices. Without a GPU the host's consumers only record them. */
public interface VertexConsumer {
    /** vertex: one full vertex (position, colour, uv, overlay, light, normal) */
    void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                 float u, float v, int overlay, int light, float normalX, float normalY, float normalZ);
}
