// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Voxel shape, here a single box (block units, 0..1 until moved) or empty; made by {@link Shapes}. */
public abstract class VoxelShape {
    private final double[] min;
    private final double[] max;

    VoxelShape(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    /** isEmpty */
    public boolean m_83281_() { return min == null; }

    /** max along the axis; -infinity when empty. */
    public double m_83297_(Direction.Axis axis) { return min == null ? Double.NEGATIVE_INFINITY : max[axis.ordinal()]; }

    /** min along the axis; +infinity when empty. */
    public double m_83288_(Direction.Axis axis) { return min == null ? Double.POSITIVE_INFINITY : min[axis.ordinal()]; }

    /** move: the shape offset by (dx, dy, dz). */
    public VoxelShape m_83216_(double dx, double dy, double dz) {
        return min == null ? this : Shapes.box(min[0] + dx, min[1] + dy, min[2] + dz, max[0] + dx, max[1] + dy, max[2] + dz);
    }

    /** bounds; throws for an empty shape, as vanilla. */
    public AABB m_83215_() {
        if (min == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
