// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/**
 * Lit TNT: the fuse (data 8, 80 by default) counts down each tick; at 0 it is discarded and, on a
 * server level, explodes with radius 4 through ServerLevel.explode.
 */
public class PrimedTnt extends Entity implements TraceableEntity {
    private static final int DATA_FUSE_ID = 8;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.f_20515_, level);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        this.owner = owner;
    }

    @Override
    protected void m_8097_() {
        entityData.define(DATA_FUSE_ID, EntityDataSerializers.f_135028_, 80);
    }

    public LivingEntity m_19749_() { return owner; }
    /** setFuse */
    public void m_32085_(int fuse) { entityData.set(DATA_FUSE_ID, fuse); }
    /** getFuse */
    public int m_32100_() { return entityData.get(DATA_FUSE_ID); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike vanilla, the TNT never falls or moves while the fuse burns.
        int fuse = m_32100_() - 1;
        m_32085_(fuse);
        if (fuse <= 0) {
            m_146870_();
            if (m_9236_() instanceof ServerLevel level) {
                level.explode(this, m_20185_(), m_20186_() + m_20206_() / 16.0, m_20189_(), 4.0F);
            }
        }
    }
}
