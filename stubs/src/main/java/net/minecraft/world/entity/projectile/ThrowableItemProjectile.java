// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Thrown item (snowball, egg, potion...): the item it shows (data 8). */
public abstract class ThrowableItemProjectile extends Projectile {
    private static final int DATA_ITEM_STACK = 8;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Left unset, getItem stays empty; vanilla shows the default item.
        entityData.define(DATA_ITEM_STACK, EntityDataSerializers.f_135033_, ItemStack.f_41583_);
    }

    /** getItem */
    public ItemStack m_7846_() { return entityData.get(DATA_ITEM_STACK); }
    /** setItem */
    public void m_37446_(ItemStack stack) { entityData.set(DATA_ITEM_STACK, stack); }
}
