// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Dropped item: the stack (data 8), pickup delay and thrower. No pickup or merging here. */
public class ItemEntity extends Entity implements TraceableEntity {
    private static final int DATA_ITEM = 8;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike vanilla, this gives the item no random starting motion.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
        entityData.define(DATA_ITEM, EntityDataSerializers.f_135033_, ItemStack.f_41583_);
    }

    /** getItem */
    public ItemStack m_32055_() { return entityData.get(DATA_ITEM); }
    /** setItem */
    public void m_32045_(ItemStack stack) { entityData.set(DATA_ITEM, stack); }

    /** setPickUpDelay */
    public void m_32010_(int delay) { this.pickupDelay = delay; }

    /** setThrower */
    public void m_32052_(UUID thrower) { this.thrower = thrower; }

    /** getOwner: the thrower, looked up in the level by UUID. */
    public Entity m_19749_() { return thrower == null ? null : m_9236_().m_8791_(thrower); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
    }
}
