// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.brigadier;

/** A text message (of an error). */
public interface Message {
    String getString();
}
