// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** Particle constants, each with its vanilla id. */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = create("flame");
    public static final SimpleParticleType f_123759_ = create("poof");
    public static final SimpleParticleType f_123760_ = create("portal");
    public static final SimpleParticleType f_123762_ = create("smoke");
    public static final SimpleParticleType f_123811_ = create("entity_effect");
    public static final SimpleParticleType f_123812_ = create("explosion_emitter");
    public static final SimpleParticleType f_235898_ = create("sculk_soul");
    public static final SimpleParticleType f_235902_ = create("sonic_boom");

    private static SimpleParticleType create(String name) {
        return new SimpleParticleType(new ResourceLocation("minecraft", name));
    }
}
