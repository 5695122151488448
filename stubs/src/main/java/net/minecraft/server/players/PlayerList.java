// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The online players of a server: join, leave, respawn, dimension change, op levels, view distance. */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins a player with the offline-mode UUID of the name (as vanilla: "OfflinePlayer:" + name). */
    public ServerPlayer join(String name) {
        return join(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Joins a player: creates the ServerPlayer in the overworld, loads its saved capabilities
     * (playerdata "ForgeCaps"), adds it to the level, posts PlayerLoggedInEvent.
     */
    public ServerPlayer join(String name, UUID uuid) {
        if (players.containsKey(uuid)) throw new IllegalStateException("already online: " + name);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(uuid, name));
        Path file = playerDataFile(uuid);
        try {
            if (file != null && Files.exists(file)) player.deserializeCaps(NbtIo.readCompressed(file).m_128469_("ForgeCaps"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.put(uuid, player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The player leaves: PlayerLoggedOutEvent, its capabilities saved (playerdata "ForgeCaps"), then it is removed from its level and the list. */
    public void leave(ServerPlayer player) {
        if (players.get(player.m_20148_()) != player) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Path file = playerDataFile(player.m_20148_());
        if (file != null) {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("ForgeCaps", player.serializeCaps());
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player.m_20148_());
    }

    /**
     * Respawn: a new ServerPlayer object replaces the old one (same profile) in the overworld;
     * posts PlayerEvent.Clone(new, old, wasDeath), then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean wasDeath) {
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        // Always the overworld in this stub; the real respawn uses the player's respawn dimension
        // and point.
        ServerLevel level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_20234_(old.m_19879_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, wasDeath));
        players.put(fresh.m_20148_(), fresh);
        level.m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, !wasDeath));
        return fresh;
    }

    /** Moves the player (same object, same position) to another dimension; posts PlayerChangedDimensionEvent. */
    public void changeDimension(ServerPlayer player, ResourceKey<Level> to) {
        ServerLevel from = player.m_284548_();
        ServerLevel target = server.m_129880_(to);
        if (target == null || target == from) return;
        from.onEntityRemoved(player);
        player.m_284535_(target);
        target.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to));
    }

    /** Vanilla's player data file: world/playerdata/UUID.dat (null without a world folder). */
    public Path playerDataFile(UUID id) {
        return server.getWorldDir() == null ? null : server.getWorldDir().resolve("playerdata").resolve(id + ".dat");
    }

    /** getPlayer by UUID: the online instance, or null. */
    public ServerPlayer m_11259_(UUID id) { return players.get(id); }

    /** getPlayers: the online players in join order. */
    public List<ServerPlayer> m_11314_() { return new ArrayList<>(players.values()); }

    /** Sets a player's op level (0 removes op). */
    public void setOpLevel(UUID id, int level) {
        if (level <= 0) opLevels.remove(id);
        else opLevels.put(id, Math.min(4, level));
    }

    /** The op level of a profile (0 = not an op). */
    public int getOpLevel(GameProfile profile) {
        return profile == null ? 0 : opLevels.getOrDefault(profile.getId(), 0);
    }

    /** isOp */
    public boolean isOp(GameProfile profile) { return getOpLevel(profile) > 0; }

    /** View distance in chunks (square radius around a player's chunk). */
    public int getViewDistance() { return viewDistance; }

    /**
     * Only stores the value here; the real setter also sends the new distance to every client and
     * updates each level's chunk loading.
     */
    public void setViewDistance(int chunks) { this.viewDistance = Math.max(0, chunks); }
}
