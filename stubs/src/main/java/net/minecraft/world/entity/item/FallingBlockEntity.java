// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Falling block: its block state, ticks falling and drop flags. It does not fall or land here. */
public class FallingBlockEntity extends Entity {
    /**
     * This is null until set, where vanilla starts as sand.
     */
    private BlockState blockState;
    private boolean cancelDrop;
    public int f_31942_;
    public boolean f_31943_ = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** getBlockState */
    public BlockState m_31980_() { return blockState; }
    /** Sets the falling state (vanilla sets it in its private constructor). */
    public void setBlockState(BlockState state) { this.blockState = state; }
    /** disableDrop */
    public void m_272001_() { this.cancelDrop = true; }
    public boolean isDropCancelled() { return cancelDrop; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_31942_++;
    }
}
