// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.core.particles;

/** Particle parameters. */
public interface ParticleOptions {
    /** writeToString: the particle's id (plus parameters, when it has any). */
    String m_5942_();
}
