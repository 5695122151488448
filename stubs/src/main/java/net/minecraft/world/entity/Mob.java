// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.level.Level;

/** A mob: adds the mob flags (data 15: 1 no AI, 2 left handed). No AI runs here anyway. */
public abstract class Mob extends LivingEntity {
    private static final int DATA_MOB_FLAGS_ID = 15;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        entityData.define(DATA_MOB_FLAGS_ID, EntityDataSerializers.f_135027_, (byte) 0);
    }

    /**
     * No aggressive flag (bit 4) here, unlike vanilla.
     */
    private void setMobFlag(int bit, boolean value) {
        byte b = entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (value ? b | bit : b & ~bit));
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) { setMobFlag(1, noAi); }
    /** isNoAi */
    public boolean m_21525_() { return (entityData.<Byte>get(DATA_MOB_FLAGS_ID) & 1) != 0; }
    /** setLeftHanded */
    public void m_21559_(boolean leftHanded) { setMobFlag(2, leftHanded); }
    /** isLeftHanded */
    public boolean m_21526_() { return (entityData.<Byte>get(DATA_MOB_FLAGS_ID) & 2) != 0; }

    @Override
    public HumanoidArm m_5737_() { return m_21526_() ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
}
