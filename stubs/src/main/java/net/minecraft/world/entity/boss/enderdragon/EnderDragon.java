// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.level.Level;

/**
 * Ender dragon: its eight parts (ids following the dragon's), wing flap times and the ring buffer of
 * 64 past [yaw, y, 0] rows that the renderer reads.
 */
public class EnderDragon extends Mob {
    public float f_31081_;
    public float f_31082_;
    /**
     * Unlike vanilla, which records a row every tick, this stub never writes it.
     */
    public final double[][] f_31092_ = new double[64][3];
    public int f_31093_ = -1;
    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        subEntities = new EnderDragonPart[] {
                new EnderDragonPart(this, "head", 1.0F, 1.0F), new EnderDragonPart(this, "neck", 3.0F, 3.0F),
                new EnderDragonPart(this, "body", 5.0F, 3.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
                new EnderDragonPart(this, "wing", 4.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F)};
        m_20234_(m_19879_());
    }

    /** setId: the parts take the ids after the dragon's, as vanilla. */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        if (subEntities == null) return;
        for (int i = 0; i < subEntities.length; i++) subEntities[i].m_20234_(id + i + 1);
    }

    /** getSubEntities */
    public EnderDragonPart[] m_31156_() { return subEntities; }
}
