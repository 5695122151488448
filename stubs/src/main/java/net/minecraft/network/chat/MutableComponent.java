// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Text with appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text) {
        this.text = text;
    }

    /** append: adds a sibling, returns this. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.text.equals(text) && m.siblings.equals(siblings); }
    @Override public int hashCode() { return 31 * text.hashCode() + siblings.hashCode(); }
    @Override public String toString() { return getString(); }
}
