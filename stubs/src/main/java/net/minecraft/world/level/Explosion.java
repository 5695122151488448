// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion: centre, radius, source entity and the blocks it blows up. No rays: every non-air
 * block whose centre lies within the radius is affected.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    /** Read reflectively by the mod (declared directly on this class). */
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** explode: works out the affected blocks (the blocks are still in place afterwards). */
    public void m_46061_() {
        // Unlike vanilla, no entity is hurt or pushed here.
        toBlow.clear();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = new BlockPos(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    double ddx = p.m_123341_() + 0.5 - x, ddy = p.m_123342_() + 0.5 - y, ddz = p.m_123343_() + 0.5 - z;
                    if (ddx * ddx + ddy * ddy + ddz * ddz > radius * radius) continue;
                    if (!level.m_8055_(p).m_60795_()) toBlow.add(p);
                }
            }
        }
    }

    /** finalizeExplosion: removes the affected blocks (sets them to air). */
    public void m_46075_(boolean spawnParticles) {
        // spawnParticles is ignored; vanilla also plays the sound and drops the blocks' items
        // here.
        for (BlockPos p : toBlow) level.m_7731_(p, Level.air(), 3);
    }

    /** getToBlow: the affected block positions (mutable, as vanilla's). */
    public List<BlockPos> m_46081_() { return toBlow; }

    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /** The entity that caused the explosion, or null. */
    public Entity getExploder() { return source; }

    public Level getLevel() { return level; }
}
