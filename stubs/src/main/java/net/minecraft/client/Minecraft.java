// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The one client, in the server's process: {@link #start(ServerPlayer)} attaches it, {@link #tick()} ticks it. */
public class Minecraft {
    private static Minecraft instance;

    /** level: the client world (null while not attached) */
    public ClientLevel f_91073_;
    /** levelRenderer */
    public LevelRenderer f_91060_ = new LevelRenderer();
    /** player: the local player (null while not attached) */
    public LocalPlayer f_91074_;
    private Entity cameraEntity;
    private ServerPlayer serverPlayer;
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    /** getInstance: the client singleton (created on first use, not attached to a player) */
    public static Minecraft m_91087_() {
        // Created lazily here; Minecraft's getInstance only returns the instance its constructor
        // set.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Host: attaches the client to a server player: SimpleChannel.connectClient, then (if accepted) a
     * ClientLevel of the player's dimension and a LocalPlayer mirroring it as camera. False if refused.
     */
    public static boolean start(ServerPlayer player) {
        Minecraft mc = m_91087_();
        if (mc.serverPlayer != null) {
            mc.stop();
        }
        if (!SimpleChannel.connectClient(player)) {
            return false;
        }
        mc.serverPlayer = player;
        mc.f_91073_ = new ClientLevel(player.m_9236_().m_46472_());
        mc.spawnLocalPlayer(player);
        return true;
    }

    /** Host: disconnects; level and player become null. */
    public void stop() {
        if (serverPlayer != null) {
            SimpleChannel.disconnectClient();
        }
        serverPlayer = null;
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
    }

    /**
     * Host: one client tick: ClientTickEvent START; follow the server player (new instance: reconnect and
     * new local player; other dimension: new ClientLevel; gone: stop); tick the level's entities, dropping
     * removed ones (the local player copies the server player's pose in its tick); ClientTickEvent END.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        followServerPlayer();
        if (f_91073_ != null) {
            f_91073_.tickEntities();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void followServerPlayer() {
        if (serverPlayer == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer current = server == null ? null : server.m_6846_().m_11259_(serverPlayer.m_20148_());
        if (current == null) {
            stop();
            return;
        }
        if (current != serverPlayer) {
            serverPlayer = current;
            if (!SimpleChannel.connectClient(current)) {
                stop();
                return;
            }
        }
        ResourceKey<Level> dimension = current.m_9236_().m_46472_();
        if (!dimension.equals(f_91073_.m_46472_())) {
            f_91073_ = new ClientLevel(dimension);
            spawnLocalPlayer(current);
        } else if (f_91074_ == null || f_91074_.source() != current) {
            if (f_91074_ != null) {
                f_91073_.m_171642_(f_91074_.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
            spawnLocalPlayer(current);
        }
    }

    private void spawnLocalPlayer(ServerPlayer player) {
        f_91074_ = new LocalPlayer(f_91073_, player);
        f_91073_.m_104627_(player.m_19879_(), f_91074_);
        cameraEntity = f_91074_;
    }

    /** Host: the server player the client is attached to (null when not attached). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** getCameraEntity: the local player */
    public Entity m_91288_() {
        return cameraEntity;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** shouldEntityAppearGlowing */
    public boolean m_91314_(Entity entity) {
        // Only the entity's own check counts here; Minecraft also makes players glow for a
        // spectator holding the outline key.
        return entity.m_142038_();
    }
}
