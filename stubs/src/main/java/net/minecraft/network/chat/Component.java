// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.network.chat;

/** Chat text (plain text only here, no style). */
public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    /** Plain text of this component and its siblings. */
    default String getString() { return toString(); }
}
