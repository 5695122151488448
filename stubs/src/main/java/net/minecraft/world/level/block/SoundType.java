// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Block sound set (volume, pitch and the place sound here). */
public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, SoundEvents.EMPTY);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_PLACE);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, SoundEvents.WOOD_PLACE);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, SoundEvents.GRAVEL_PLACE);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, SoundEvents.GRASS_PLACE);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, SoundEvents.SAND_PLACE);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, SoundEvents.GLASS_PLACE);

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    /**
     * Holds only the place sound, unlike vanilla's SoundType, which also carries break, step, hit
     * and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public SoundEvent m_56777_() { return placeSound; }
}
