// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for vanilla's value tags (ByteTag ... LongArrayTag) in one class: a type id and its value
 * (Byte, Short, Integer, Long, Float, Double, byte[], String, int[] or long[]).
 */
public final class ValueTag implements Tag {
    private final byte type;
    private final Object value;

    private ValueTag(int type, Object value) {
        this.type = (byte) type;
        this.value = Objects.requireNonNull(value);
    }

    public static ValueTag ofByte(byte v) { return new ValueTag(1, v); }
    public static ValueTag ofShort(short v) { return new ValueTag(2, v); }
    public static ValueTag ofInt(int v) { return new ValueTag(3, v); }
    public static ValueTag ofLong(long v) { return new ValueTag(4, v); }
    public static ValueTag ofFloat(float v) { return new ValueTag(5, v); }
    public static ValueTag ofDouble(double v) { return new ValueTag(6, v); }
    public static ValueTag ofByteArray(byte[] v) { return new ValueTag(7, v); }
    public static ValueTag ofString(String v) { return new ValueTag(8, v); }
    public static ValueTag ofIntArray(int[] v) { return new ValueTag(11, v); }
    public static ValueTag ofLongArray(long[] v) { return new ValueTag(12, v); }

    /** The value: a boxed number, a String or a primitive array (not copied). */
    public Object value() { return value; }

    /** The value as a number (0 for non-numeric tags). */
    public Number number() { return value instanceof Number n ? n : 0; }

    @Override public byte m_7060_() { return type; }

    @Override
    public Tag m_6426_() {
        return switch (type) {
            case 7 -> new ValueTag(7, ((byte[]) value).clone());
            case 11 -> new ValueTag(11, ((int[]) value).clone());
            case 12 -> new ValueTag(12, ((long[]) value).clone());
            default -> this;
        };
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> { byte[] a = (byte[]) value; out.writeInt(a.length); out.write(a); }
            case 8 -> out.writeUTF((String) value);
            case 11 -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> { long[] a = (long[]) value; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
        }
    }

    /** Reads the payload of a value tag of the given type. */
    static ValueTag read(int type, DataInput in) throws IOException {
        return switch (type) {
            case 1 -> ofByte(in.readByte());
            case 2 -> ofShort(in.readShort());
            case 3 -> ofInt(in.readInt());
            case 4 -> ofLong(in.readLong());
            case 5 -> ofFloat(in.readFloat());
            case 6 -> ofDouble(in.readDouble());
            case 7 -> { byte[] a = new byte[in.readInt()]; in.readFully(a); yield ofByteArray(a); }
            case 8 -> ofString(in.readUTF());
            case 11 -> { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield ofIntArray(a); }
            case 12 -> { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); yield ofLongArray(a); }
            default -> throw new IOException("Invalid tag type " + type);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.type == type && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() { return Arrays.deepHashCode(new Object[] {value}) * 31 + type; }

    /** SNBT-like text, e.g. 1b, 2L, "s", [I;1,2]. */
    @Override
    public String toString() {
        // Strings are wrapped in double quotes with nothing escaped. Vanilla's SNBT output escapes
        // backslashes and quote marks, and switches to single quotes when the string holds a
        // double quote.
        if (type == 8) return "\"" + value + "\"";
        if (type == 3) return value.toString();
        if (type < 7) return value + "bs Lfd".substring(type - 1, type);
        // Array elements are printed bare, so a byte array gives [B;1,2]. Vanilla suffixes each
        // element with its type letter, giving [B;1B,2B] and [L;1L,2L]; only int arrays stay bare.
        String items = Arrays.deepToString(new Object[] {value}).replaceAll("[\\[\\] ]", "");
        return "[" + (type == 7 ? "B" : type == 11 ? "I" : "L") + ";" + items + "]";
    }
}
