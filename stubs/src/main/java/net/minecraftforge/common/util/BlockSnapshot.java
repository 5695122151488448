// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position in a level with the state it had when the snapshot was taken. */
public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    public BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState replacedBlock) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos;
        this.replacedBlock = replacedBlock;
    }

    /** Snapshot of the block currently at pos in the level. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        // Only the block state is captured here; Forge's snapshot also keeps the block entity's
        // data and the update flags.
        return new BlockSnapshot(dimension, level, pos, level.m_8055_(pos));
    }

    public ResourceKey<Level> getDimension() { return dimension; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The state at the position when the snapshot was taken. */
    public BlockState getReplacedBlock() { return replacedBlock; }
}
