// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.core;

/** Block position; packs into a long as vanilla: x 26 bits (top), z 26 bits, y 12 bits (bottom). */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** asLong */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | ((long) m_123342_() & 0xFFFL);
    }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** immutable: positions here are always immutable. */
    public BlockPos m_7949_() { return this; }

    /** containing: the block holding the point (floor of each coordinate). */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** relative */
    public BlockPos m_121945_(Direction dir) { return m_7918_(dir.m_122429_(), dir.m_122430_(), dir.m_122431_()); }
    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
    public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
    public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
    /** above */
    public BlockPos m_7494_() { return m_121945_(Direction.UP); }
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
}
