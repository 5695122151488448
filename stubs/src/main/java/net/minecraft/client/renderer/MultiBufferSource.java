// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/** Vertex buffer source: one buffer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType renderType);

    /** Host: records each getBuffer call as a Draw (render type, shader colour at that moment, vertices). */
    class Recording implements MultiBufferSource {
        private final List<Draw> draws = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            Draw draw = new Draw(renderType, RenderSystem.getShaderColor(), new ArrayList<>());
            draws.add(draw);
            return draw;
        }

        /** The draws so far, in order. */
        public List<Draw> draws() {
            return Collections.unmodifiableList(draws);
        }
    }

    /** Host: one recorded draw; shaderColor is {r, g, b, a} when the draw started. */
    record Draw(RenderType renderType, float[] shaderColor, List<Vertex> vertices) implements VertexConsumer {
        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                            float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            vertices.add(new Vertex(new Vector3f(x, y, z), new float[] {red, green, blue, alpha}, overlay, light));
        }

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
