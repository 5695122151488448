// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server.level;

/** A server level's chunk source; here only the holder of its chunk map. */
public class ServerChunkCache {
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.f_8325_ = new ChunkMap(level);
    }
}
