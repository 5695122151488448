// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.util;

/** Math helpers. */
public class Mth {
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    public static int m_14045_(int value, int min, int max) { return value < min ? min : Math.min(value, max); }
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    /** wrapDegrees: into [-180, 180). */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    /** rotLerp: lerp of angles along the shorter way. */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }
}
