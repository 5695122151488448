// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Firework rocket: its item (data 8). It neither flies nor explodes here. */
public class FireworkRocketEntity extends Projectile {
    private static final int DATA_ID_FIREWORKS_ITEM = 8;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20451_, level);
        // Unlike vanilla, this sets no lifetime or starting motion.
        m_6034_(x, y, z);
        entityData.set(DATA_ID_FIREWORKS_ITEM, stack.m_41777_());
    }

    @Override
    protected void m_8097_() {
        entityData.define(DATA_ID_FIREWORKS_ITEM, EntityDataSerializers.f_135033_, ItemStack.f_41583_);
    }

    /** The rocket's item. */
    public ItemStack getItem() { return entityData.get(DATA_ID_FIREWORKS_ITEM); }
}
