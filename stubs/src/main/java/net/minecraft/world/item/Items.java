// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla items (those the mod names and a run uses), registered under their minecraft: ids. AIR = f_41852_. */
public class Items {
    public static final Item f_41852_ = register("air", new Item());
    public static final Item STONE = block("stone", Blocks.f_50069_);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item SAND = block("sand", Blocks.f_49992_);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item TNT = block("tnt", Blocks.TNT);
    public static final Item f_42054_ = block("glowstone", Blocks.GLOWSTONE);
    public static final Item CAMPFIRE = block("campfire", Blocks.f_50683_);
    public static final Item SOUL_CAMPFIRE = block("soul_campfire", Blocks.f_50684_);
    public static final Item RESPAWN_ANCHOR = block("respawn_anchor", Blocks.f_50724_);
    /**
     * Iron sword, bow, arrow, crossbow, shield, potion, elytra and the iron armour are plain Item
     * objects or the stub's own classes here, whereas vanilla uses dedicated subclasses such as
     * SwordItem, BowItem, ShieldItem and ArmorItem.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item());
    public static final Item BOW = register("bow", new Item(UseAnim.BOW, 72000));
    public static final Item ARROW = register("arrow", new Item());
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
    public static final Item SHIELD = register("shield", new Item(UseAnim.BLOCK, 72000));
    /**
     * Buckets take a Block here, unlike vanilla's BucketItem, which takes a Fluid.
     */
    public static final Item BUCKET = register("bucket", new BucketItem(Blocks.f_50016_));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Blocks.f_49990_));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Blocks.f_49991_));
    public static final Item f_42688_ = register("firework_rocket", new Item());
    public static final Item POTION = register("potion", new Item(UseAnim.DRINK, 32));
    public static final Item ELYTRA = register("elytra", new Item());
    public static final Item IRON_HELMET = register("iron_helmet", new Item());
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item());
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item());
    public static final Item IRON_BOOTS = register("iron_boots", new Item());

    private static Item block(String name, Block block) {
        return register(name, new BlockItem(block));
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
