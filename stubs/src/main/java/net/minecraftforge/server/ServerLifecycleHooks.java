// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Holds the running server. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** The server is starting: it becomes the current server. */
    public static void handleServerAboutToStart(MinecraftServer server) { currentServer = server; }

    /** The server stopped: no current server any more (if it was this one). */
    public static void handleServerStopped(MinecraftServer server) {
        // This stub clears only for the same server; Forge clears the current server
        // unconditionally.
        if (currentServer == server) currentServer = null;
    }
}
