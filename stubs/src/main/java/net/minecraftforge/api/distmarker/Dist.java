// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.api.distmarker;

/** Physical side: a client (which also runs an integrated server) or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
