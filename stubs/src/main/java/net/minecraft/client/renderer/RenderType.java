// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

/** Render type: vanilla's name for the pass plus the texture it binds. Equal when both match. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityTranslucent */
    public static RenderType m_110470_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** outline */
    public static RenderType m_110491_(ResourceLocation texture) {
        return new RenderType("outline", texture);
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return new RenderType("item_entity_translucent_cull", texture);
    }

    /** Host: vanilla's name of the render type, e.g. "entity_translucent". */
    public String name() {
        return name;
    }

    /** Host: the texture it binds. */
    public ResourceLocation texture() {
        return texture;
    }

    /**
     * A new instance is made per call and compared by name and texture; vanilla caches one per
     * texture.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + texture + "]";
    }
}
