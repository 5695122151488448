// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Block: sound type and collision shape, its states (the first is the default; most blocks have
 * one, the respawn anchor one per charge 0-4). Every state gets an id in a global
 * table, in creation order (Blocks.f_50016_ first, so air is 0). Its id comes from ForgeRegistries.BLOCKS.
 */
public class Block implements ItemLike {
    private static final List<BlockState> STATES = new ArrayList<>();
    private final SoundType soundType;
    private final VoxelShape collisionShape;
    private final List<BlockState> states = new ArrayList<>();

    public Block(SoundType soundType, VoxelShape collisionShape) {
        this(soundType, collisionShape, 1);
    }

    /** Host: a block with this many states. */
    public Block(SoundType soundType, VoxelShape collisionShape, int stateCount) {
        this.soundType = soundType;
        this.collisionShape = collisionShape;
        // States carry no properties here, just an index; vanilla builds them from the block's
        // property values.
        for (int i = 0; i < stateCount; i++) {
            BlockState state = new BlockState(this, STATES.size());
            states.add(state);
            STATES.add(state);
        }
    }

    /** getId: the state's id, 0 for null. */
    public static int m_49956_(BlockState state) { return state == null ? 0 : state.id(); }

    /** stateById: air's state for an unknown id. */
    public static BlockState m_49803_(int id) {
        BlockState air = Blocks.f_50016_.m_49966_();
        return id >= 0 && id < STATES.size() ? STATES.get(id) : air;
    }

    /** asItem: its block item, else air. */
    public Item m_5456_() { return Item.BY_BLOCK.getOrDefault(this, Items.f_41852_); }

    public BlockState m_49966_() { return states.get(0); }

    /** Host: the block's state number i (for the respawn anchor, charge i). */
    public BlockState state(int i) { return states.get(i); }

    public SoundType soundType() { return soundType; }

    public VoxelShape collisionShape() { return collisionShape; }

    @Override public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
