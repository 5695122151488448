// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

/** Status effect type: a colour; its id comes from ForgeRegistries.MOB_EFFECTS. */
public class MobEffect {
    private final int color;

    public MobEffect(int color) {
        this.color = color;
    }

    /** getColor: 0xRRGGBB. */
    public int m_19484_() { return color; }

    @Override public String toString() { return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(this)); }
}
