// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.sounds;

/** Sound category. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;
}
