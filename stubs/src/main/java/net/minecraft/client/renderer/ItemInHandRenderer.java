// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer;

/** Held item renderer (handed to renderers through their Context; items are not drawn by the stand-in). */
public class ItemInHandRenderer {
}
