// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Display entities: brightness override and shadow settings (plain fields here, synched data in
 * vanilla); the block, item or text they show. The setters the mod reaches by reflection carry
 * vanilla's Mojang names.
 */
public abstract class Display extends Entity {
    private Brightness brightnessOverride;
    private float shadowRadius;
    private float shadowStrength = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    private void setBrightnessOverride(Brightness brightness) { this.brightnessOverride = brightness; }
    private void setShadowRadius(float radius) { this.shadowRadius = radius; }
    private void setShadowStrength(float strength) { this.shadowStrength = strength; }

    /** The brightness override, or null for the level's light. */
    public Brightness getBrightnessOverride() { return brightnessOverride; }
    public float getShadowRadius() { return shadowRadius; }
    public float getShadowStrength() { return shadowStrength; }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setBlockState(BlockState state) { this.blockState = state; }
        /** getBlockState (null until set) */
        public BlockState getBlockState() { return blockState; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.f_41583_;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setItemStack(ItemStack stack) { this.itemStack = stack; }
        public ItemStack getItemStack() { return itemStack; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.m_237113_("");

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setText(Component text) { this.text = text; }
        public Component getText() { return text; }
    }
}
