// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** Parameterless particle, known by its id. */
public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    public SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override public String m_5942_() { return id.toString(); }
    @Override public String toString() { return id.toString(); }
}
