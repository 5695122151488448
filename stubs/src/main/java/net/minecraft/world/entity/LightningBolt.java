// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Lightning: lives a few ticks (1-3 flashes, as vanilla) and then discards itself. No fire or damage here. */
public class LightningBolt extends Entity {
    private int life = 2;
    private int flashes;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        f_19794_ = true;
        flashes = level.f_46441_.m_188503_(3) + 1;
    }

    /** setVisualOnly */
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }

    @Override
    public void m_8119_() {
        // Unlike vanilla, no thunder sound plays either.
        super.m_8119_();
        if (--life < 0) {
            if (flashes == 0) {
                m_146870_();
            } else if (life < -m_9236_().f_46441_.m_188503_(10)) {
                flashes--;
                life = 1;
            }
        }
    }
}
