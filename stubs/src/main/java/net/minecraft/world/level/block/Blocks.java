// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla blocks (a few), registered under their minecraft: ids. AIR (f_50016_) comes first: state id 0. STONE = f_50069_. */
public class Blocks {
    /**
     * Every block but the respawn anchor gets a single state here, though vanilla's grass block
     * and campfires have several (snowy; lit, facing, signal fire, waterlogged).
     */
    public static final Block f_50016_ = register("air", SoundType.STONE, Shapes.empty());
    public static final Block f_50069_ = register("stone", SoundType.STONE, Shapes.block());
    public static final Block GRASS_BLOCK = register("grass_block", SoundType.GRASS, Shapes.block());
    public static final Block DIRT = register("dirt", SoundType.GRAVEL, Shapes.block());
    public static final Block f_49990_ = register("water", SoundType.EMPTY, Shapes.empty());
    public static final Block f_49991_ = register("lava", SoundType.EMPTY, Shapes.empty());
    public static final Block f_49992_ = register("sand", SoundType.SAND, Shapes.block());
    public static final Block OBSIDIAN = register("obsidian", SoundType.STONE, Shapes.block());
    public static final Block TNT = register("tnt", SoundType.GRASS, Shapes.block());
    public static final Block GLOWSTONE = register("glowstone", SoundType.GLASS, Shapes.block());
    public static final Block f_50683_ = register("campfire", SoundType.WOOD, Shapes.box(0, 0, 0, 1, 0.4375, 1));
    public static final Block f_50684_ = register("soul_campfire", SoundType.WOOD, Shapes.box(0, 0, 0, 1, 0.4375, 1));
    public static final Block f_50724_ = register("respawn_anchor", new Block(SoundType.STONE, Shapes.block(), 5));

    private static Block register(String name, SoundType sound, VoxelShape shape) {
        return register(name, new Block(sound, shape));
    }

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
