// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

/** Chunk tracking: which players of a level see which chunk (square view radius around their chunk). */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * getPlayers: the players of this level whose view distance (the player list's setting, in
     * chunks) covers the chunk, from their current positions; with boundaryOnly, only those for
     * whom the chunk lies exactly on the edge of their view.
     */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        int view = level.m_7654_() == null ? 10 : level.m_7654_().m_6846_().getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            // Uses the live position here; vanilla uses each player's last tracked section, which
            // can trail a move.
            int cx = ((int) Math.floor(p.m_20185_())) >> 4;
            int cz = ((int) Math.floor(p.m_20189_())) >> 4;
            int d = Math.max(Math.abs(cx - pos.f_45578_), Math.abs(cz - pos.f_45579_));
            if (boundaryOnly ? d == view : d <= view) out.add(p);
        }
        return out;
    }
}
