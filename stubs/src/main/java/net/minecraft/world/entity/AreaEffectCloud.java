// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

/** Lingering cloud: duration and owner. It does not spread effects here. */
public class AreaEffectCloud extends Entity implements TraceableEntity {
    private int duration = 600;
    private LivingEntity owner;
    private UUID ownerUUID;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    /** getOwner: the owner while present, else looked up by UUID in the level. */
    public LivingEntity m_19749_() {
        if ((owner == null || owner.m_213877_()) && ownerUUID != null
                && m_9236_().m_8791_(ownerUUID) instanceof LivingEntity living) {
            owner = living;
        }
        return owner;
    }

    /** setOwner */
    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    /** setDuration */
    public void m_19734_(int duration) { this.duration = duration; }
    /** getDuration */
    public int m_19748_() { return duration; }
}
