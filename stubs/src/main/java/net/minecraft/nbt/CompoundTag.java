// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** NBT compound: named tags. Getters give 0 / "" / empty when the key is absent or holds another type (numbers convert, as vanilla). */
public class CompoundTag implements Tag {
    /**
     * Insertion-ordered; vanilla uses a plain HashMap, so its key order when written or listed is
     * not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public void m_128347_(String key, double value) { tags.put(key, ValueTag.ofDouble(value)); }
    public void m_128350_(String key, float value) { tags.put(key, ValueTag.ofFloat(value)); }
    public void m_128379_(String key, boolean value) { tags.put(key, ValueTag.ofByte((byte) (value ? 1 : 0))); }
    public void m_128356_(String key, long value) { tags.put(key, ValueTag.ofLong(value)); }
    public void m_128344_(String key, byte value) { tags.put(key, ValueTag.ofByte(value)); }
    public void m_128405_(String key, int value) { tags.put(key, ValueTag.ofInt(value)); }
    public void m_128359_(String key, String value) { tags.put(key, ValueTag.ofString(value)); }
    /** putUUID: stored as int[4] (most significant first), as vanilla. */
    public void m_128362_(String key, UUID value) {
        long m = value.getMostSignificantBits(), l = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public void m_128382_(String key, byte[] value) { tags.put(key, ValueTag.ofByteArray(value)); }
    /** putIntArray */
    public void m_128385_(String key, int[] value) { tags.put(key, ValueTag.ofIntArray(value)); }
    /** put: returns the previous tag under the key, or null. */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    /** get: the tag under the key, or null. */
    public Tag m_128423_(String key) { return tags.get(key); }
    /** getTagType: type id of the tag under the key, 0 when absent. */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }
    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** getList: the list under the key when its elements have the given type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }
    /** contains(key, type); type 99 = any number. */
    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }
    /** hasUUID: an int[4] under the key. */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof int[] a && a.length == 4;
    }
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    private Number num(String key) { return m_128425_(key, 99) ? ((ValueTag) tags.get(key)).number() : 0; }
    public double m_128459_(String key) { return num(key).doubleValue(); }
    public float m_128457_(String key) { return num(key).floatValue(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public long m_128454_(String key) { return num(key).longValue(); }
    public byte m_128445_(String key) { return num(key).byteValue(); }
    public int m_128451_(String key) { return num(key).intValue(); }
    public String m_128461_(String key) { return m_128425_(key, 8) ? (String) ((ValueTag) tags.get(key)).value() : ""; }
    /** getUUID: throws IllegalArgumentException unless hasUUID. */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of type int[4] under " + key);
        int[] a = m_128465_(key);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
    public byte[] m_128463_(String key) { return m_128425_(key, 7) ? (byte[]) ((ValueTag) tags.get(key)).value() : new byte[0]; }
    /** getIntArray */
    public int[] m_128465_(String key) { return m_128425_(key, 11) ? (int[]) ((ValueTag) tags.get(key)).value() : new int[0]; }
    /** getCompound: a new empty compound when absent. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public byte m_7060_() { return 10; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(0);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys in insertion order, unquoted; vanilla's SNBT text sorts the keys and quotes any
        // that need it.
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
