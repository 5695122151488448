// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block state (each block has just its default state here), with its global id. */
public class BlockState {
    private final Block block;
    private final int id;

    public BlockState(Block block, int id) {
        this.block = block;
        this.id = id;
    }

    /** The global state id (Block.getId). */
    public int id() { return id; }

    public boolean m_60713_(Block block) { return this.block == block; }
    public Block m_60734_() { return block; }
    public boolean m_60795_() { return block == Blocks.f_50016_; }
    /**
     * Level and pos are ignored; one shape per block.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.collisionShape(); }
    public SoundType m_60827_() { return block.soundType(); }

    @Override public String toString() { return block.toString(); }
}
