// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/** Vertex buffer source: one buffer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType renderType);

    /**
     * Batches vertices per render type; a batch is drawn only at endBatch, in the shader colour of
     * that moment (as the GPU reads it at the draw call). The host ends the batch at the frame's end.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, List<Vertex>> pending = new LinkedHashMap<>();
        private final List<Draw> draws = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // Batches stay pending across type switches; vanilla's BufferSource draws the previous
            // shared-buffer batch as soon as a different type is requested.
            List<Vertex> vertices = pending.computeIfAbsent(renderType, k -> new ArrayList<>());
            return (x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ) ->
                    vertices.add(new Vertex(new Vector3f(x, y, z), new float[] {red, green, blue, alpha}, overlay, light));
        }

        /** endBatch: draws every pending batch in the current shader colour. */
        public void m_109911_() {
            float[] color = RenderSystem.getShaderColor();
            pending.forEach((type, vertices) -> draws.add(new Draw(type, color, vertices)));
            pending.clear();
        }

        /** Host: the draws so far, in order. */
        public List<Draw> draws() {
            return Collections.unmodifiableList(draws);
        }
    }

    /** Host: one drawn batch; shaderColor is {r, g, b, a} when it was drawn. */
    record Draw(RenderType renderType, float[] shaderColor, List<Vertex> vertices) {
        /** The render type's name, e.g. "entity_translucent". */
        public String name() {
            return renderType.name();
        }

        public ResourceLocation texture() {
            return renderType.texture();
        }

        @Override
        public String toString() {
            return "Draw[" + renderType + ", shaderColor=" + Arrays.toString(shaderColor) + ", vertices=" + vertices.size() + "]";
        }
    }

    /** Host: one recorded vertex (position already transformed by the pose stack). */
    record Vertex(Vector3f pos, float[] color, int overlay, int light) {
    }
}
