// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT tag. Type ids as in NBT: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
public interface Tag {
    /** getId: the tag type id. */
    byte m_7060_();

    /** copy: a deep copy. */
    Tag m_6426_();

    /** write: the payload in NBT binary form (without type and name). */
    void m_6434_(DataOutput out) throws IOException;
}
