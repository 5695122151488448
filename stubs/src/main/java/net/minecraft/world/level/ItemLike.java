// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything convertible to an Item. */
public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
