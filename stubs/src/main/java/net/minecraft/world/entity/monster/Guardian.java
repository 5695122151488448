// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Guardian: moving flag (data 16) and the beam target's entity id (data 17, 0 = none). */
public class Guardian extends Mob {
    private static final int DATA_ID_MOVING = 16;
    private static final int DATA_ID_ATTACK_TARGET = 17;

    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        entityData.define(DATA_ID_MOVING, EntityDataSerializers.f_135035_, false);
        entityData.define(DATA_ID_ATTACK_TARGET, EntityDataSerializers.f_135028_, 0);
    }

    /** setActiveAttackTarget (looked up by this name through reflection). */
    void setActiveAttackTarget(int entityId) {
        entityData.set(DATA_ID_ATTACK_TARGET, entityId);
    }

    /** hasActiveAttackTarget */
    public boolean m_32855_() { return entityData.<Integer>get(DATA_ID_ATTACK_TARGET) != 0; }

    /** getActiveAttackTarget: the living entity with the target id in this level, or null. */
    public LivingEntity m_32856_() {
        if (!m_32855_()) return null;
        // This looks the target up by id on every side; on a server, vanilla returns getTarget()
        // instead.
        Entity target = m_9236_().m_6815_(entityData.get(DATA_ID_ATTACK_TARGET));
        return target instanceof LivingEntity living ? living : null;
    }
}
