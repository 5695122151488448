// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** NBT list: tags of one element type (0 while empty). Adding a tag of another type throws, as vanilla. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    /** getCompound at index: a new empty compound when the element is not one. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getElementType */
    public byte m_7264_() { return type; }

    public int size() { return list.size(); }
    public Tag get(int index) { return list.get(index); }
    public boolean add(Tag tag) { add(list.size(), tag); return true; }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // With at most one element this stub takes the new tag's type unchecked, so a one-element
        // list can switch type and an end tag (type 0) can get in. Vanilla's set accepts only a
        // non-end tag whose type matches the list's (any type while the list is empty) and throws
        // UnsupportedOperationException otherwise.
        if (list.size() > 1) check(tag);
        else type = tag.m_7060_();
        return list.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    private void check(Tag tag) {
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("Invalid end tag in list");
        if (list.isEmpty()) type = tag.m_7060_();
        else if (tag.m_7060_() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    @Override public byte m_7060_() { return 9; }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) sb.append(sb.length() > 1 ? "," : "").append(t);
        return sb.append(']').toString();
    }
}
