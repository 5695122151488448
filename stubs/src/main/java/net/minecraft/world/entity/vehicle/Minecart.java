// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The plain (rideable) minecart. */
public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }

    public Minecart(Level level, double x, double y, double z) {
        this(EntityType.f_20469_, level);
        m_6027_(x, y, z);
    }
}
