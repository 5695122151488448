// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Potion helpers. */
public class PotionUtils {
    /** getColor: tag "CustomPotionColor", else water's colour when a "Potion" is named, else the empty potion's colour. */
    public static int m_43575_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("CustomPotionColor", 99)) return tag.m_128451_("CustomPotionColor");
        // Unlike vanilla, effect colours are never mixed in.
        return tag != null && tag.m_128425_("Potion", 8) ? 3694022 : 16253176;
    }
}
