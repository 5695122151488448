// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Iron golem (real: extends AbstractGolem): its attack animation ticks (entity event 4 starts one). */
public class IronGolem extends Mob {
    /** Read and written through reflection under this name. */
    private int attackAnimationTick;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (attackAnimationTick > 0) attackAnimationTick--;
    }

    @Override
    public void m_7822_(byte id) {
        // Unlike vanilla, this plays no attack sound.
        if (id == 4) attackAnimationTick = 10;
        else super.m_7822_(id);
    }

    /** getAttackAnimationTick */
    public int m_28874_() { return attackAnimationTick; }
}
