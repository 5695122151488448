// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.phys.shapes;

/** Shape factory: empty, full block, box. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null, null) {};
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /** A box in block units (0..1). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Vanilla Shapes.box throws when a min exceeds its max; this stub does no such check and
        // builds the box anyway.
        return new VoxelShape(new double[] {x1, y1, z1}, new double[] {x2, y2, z2}) {};
    }
}
