// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Item: use animation and duration (ticks); its id comes from ForgeRegistries.ITEMS. */
public class Item implements ItemLike {
    /** BY_BLOCK: block items by block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final UseAnim useAnim;
    private final int useDuration;

    public Item() {
        this(UseAnim.NONE, 0);
    }

    public Item(UseAnim useAnim, int useDuration) {
        this.useAnim = useAnim;
        this.useDuration = useDuration;
    }

    @Override public Item m_5456_() { return this; }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return useAnim; }

    /** getUseDuration: ticks of use (0 = not usable over time). */
    public int m_8105_(ItemStack stack) { return useDuration; }

    /**
     * This prints the full id, or "null" if unregistered; vanilla prints only the path.
     */
    @Override public String toString() { return String.valueOf(ForgeRegistries.ITEMS.getKey(this)); }
}
