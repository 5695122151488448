// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.util;

/** Light override: block and sky light 0..15 (real: record Brightness(int block, int sky)). */
public final class Brightness {
    public static final Brightness f_268536_ = new Brightness(15, 15);
    private final int block;
    private final int sky;

    public Brightness(int block, int sky) {
        this.block = block;
        this.sky = sky;
    }

    /** unpack: packed light as LightTexture packs it (block << 4 | sky << 20). */
    public static Brightness m_269373_(int packed) { return new Brightness(packed >> 4 & 0xFFFF, packed >> 20 & 0xFFFF); }

    public int block() { return block; }
    public int sky() { return sky; }
    /** pack: block << 4 | sky << 20. */
    public int pack() { return block << 4 | sky << 20; }

    @Override public boolean equals(Object o) { return o instanceof Brightness b && b.block == block && b.sky == sky; }
    @Override public int hashCode() { return 31 * block + sky; }
}
