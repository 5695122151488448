// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** Bucket; its content is the block it places (air for an empty bucket). */
public class BucketItem extends Item {
    private final Block content;

    public BucketItem(Block content) {
        this.content = content;
    }

    public Block getContent() { return content; }
}
