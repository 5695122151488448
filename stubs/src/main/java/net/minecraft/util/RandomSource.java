// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.util;

import java.util.Random;

/** Random source. */
public interface RandomSource {
    float m_188501_();
    /** nextDouble */
    double m_188500_();
    /** nextInt(bound) */
    int m_188503_(int bound);

    /** create: a new source with a random seed. */
    static RandomSource m_216327_() { return new JavaRandom(new Random()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }

    /** RandomSource over java.util.Random. */
    record JavaRandom(Random random) implements RandomSource {
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
    }
}
