// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a named root compound (type 10, name ""), optionally gzip'd in a file. */
public class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in);
        }
    }

    /** Writes the tag as a named root compound. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** Reads a named root compound. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(10, in, 0);
    }

    /**
     * Only nesting depth is limited here. Vanilla's reader also counts the bytes it reads against
     * an accounter's quota and throws once that quota is passed.
     */
    static Tag readPayload(int type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT tag too deep");
        if (type == 10) {
            CompoundTag tag = new CompoundTag();
            for (byte t; (t = in.readByte()) != 0; ) {
                String key = in.readUTF();
                tag.m_128365_(key, readPayload(t, in, depth + 1));
            }
            return tag;
        }
        if (type == 9) {
            byte elementType = in.readByte();
            int size = in.readInt();
            if (elementType == 0 && size > 0) throw new IOException("Missing type on ListTag");
            ListTag list = new ListTag();
            for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, depth + 1));
            return list;
        }
        return ValueTag.read(type, in);
    }
}
