package com.example.pastechoes;

import com.example.pastechoes.network.GhostSceneSpawnS2CPacket;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.PlayerActorData;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Test host: loads the mod as Forge would and runs a server (and optionally the one client) on a
 * world folder, the way the example does.
 */
public final class TestWorld {
    public final MinecraftServer server;
    public final ServerLevel level;
    private boolean clientStarted;

    private TestWorld(Path gameDir, Dist dist) {
        // The game directory must be set before the mod loads, and the mod must load before the
        // server starts.
        FMLPaths.setGameDir(gameDir);
        ModLoader.load(dist);
        // The world lives in "world" under the game directory.
        this.server = new MinecraftServer(gameDir.resolve("world")).start();
        this.level = server.m_129783_();
    }

    /** Loads the mod for a server only. */
    public static TestWorld server(Path gameDir) {
        return new TestWorld(gameDir, Dist.DEDICATED_SERVER);
    }

    /** Loads the mod with its client side; {@link #attachClient} then starts the client. */
    public static TestWorld withClient(Path gameDir) {
        return new TestWorld(gameDir, Dist.CLIENT);
    }

    public ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer player = server.m_6846_().join(name);
        player.m_6034_(x, y, z);
        return player;
    }

    public Minecraft attachClient(ServerPlayer player) {
        Minecraft.start(player);
        clientStarted = true;
        return Minecraft.m_91087_();
    }

    /** Server ticks, each followed by a client tick when a client runs. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            // The client is ticked only after attachClient has started it.
            if (clientStarted) Minecraft.m_91087_().tick();
        }
    }

    /**
     * Puts a Stray 8 blocks from the victim that shoots it (each arrow flies 4 ticks, then hits for
     * 4) until it dies; the victim walks east meanwhile. Returns the Stray.
     */
    public Stray shootUntilDead(ServerPlayer victim) {
        Stray stray = EntityType.f_20481_.m_20615_(level);
        stray.m_6034_(victim.m_20185_() + 8, victim.m_20186_(), victim.m_20189_());
        level.m_7967_(stray);
        // At most 50 shots, so a victim that does not die still ends the loop.
        for (int shot = 0; victim.m_6084_() && shot < 50; shot++) {
            Arrow arrow = new Arrow(level, stray);
            arrow.m_6034_(stray.m_20185_(), stray.m_20186_() + 1.5, stray.m_20189_());
            level.m_7967_(arrow);
            // Step t moves the arrow t/4 of the remaining gap, so at t = 4 it lands on the
            // victim's x and at 1.2 above its y. z is set to the victim's at once. Each shot lasts
            // 14 ticks, and the victim moves 0.4 east during the flight.
            for (int t = 1; t <= 4; t++) {
                victim.m_6034_(victim.m_20185_() + 0.1, victim.m_20186_(), victim.m_20189_());
                arrow.m_6034_(arrow.m_20185_() + (victim.m_20185_() - arrow.m_20185_()) * t / 4.0,
                        arrow.m_20186_() + (victim.m_20186_() + 1.2 - arrow.m_20186_()) * t / 4.0, victim.m_20189_());
                tick(1);
            }
            victim.m_6469_(new DamageSource(DamageTypes.ARROW, arrow, stray), 4.0F);
            arrow.m_146870_();
            tick(10);
        }
        return stray;
    }

    /** Kills the player with the source where it stands, then respawns it; returns the new player. */
    public ServerPlayer killAndRespawn(ServerPlayer victim, DamageSource source) {
        // A thousand damage so that one hit kills at normal health.
        victim.m_6469_(source, 1000.0F);
        // The returned player is a new object; the one passed in stays dead.
        return server.m_6846_().respawn(victim, true);
    }

    /** Runs the action and returns what was logged meanwhile (slf4j-simple writes to System.err). */
    public static String logOf(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        // The captured text is also written to the real stderr, so the log still shows.
        old.print(out.toString(StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A profile "textures" value (base64 JSON) with a skin named after the player, slim or wide. */
    public static String skin(String name, boolean slim) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + name + "\""
                + (slim ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The client level's ghost-tagged entities whose role starts with the prefix ("" for all). */
    public static List<Entity> ghosts(String rolePrefix) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : Minecraft.m_91087_().f_91073_.m_104735_()) {
            // Every role starts with "", so an empty prefix matches all ghosts.
            if (e.getPersistentData().m_128403_("PastEchoesSceneId")
                    && e.getPersistentData().m_128461_("PastEchoesRole").startsWith(rolePrefix)) {
                out.add(e);
            }
        }
        return out;
    }

    /** A standing frame at the spot: no pose flags, swing, hurt, fire or item use. */
    public static PlayerEcho frame(double x, double y, double z) {
        return new PlayerEcho(x, y, z, 0, 0, 0, 0, false, false, false, false, false, false, false, false, null,
                (byte) 0, 0, 0, 0, 0, (byte) 0, 0);
    }

    /**
     * Frame k of a walk east from x 1000 (0.1 a frame, rotations from k); flags name what else it
     * holds: crouch, swim, fly, sleep, hurt, fire, use (main hand), offuse, swing.
     */
    public static PlayerEcho frame(int k, String flags) {
        // "offuse" is checked first because it also contains "use".
        byte use = (byte) (flags.contains("offuse") ? 2 : flags.contains("use") ? 1 : 0);
        // For k = 3 this gives x 1000.3 and rotations 3, -42, 4 and 5.
        return new PlayerEcho(1000 + k * 0.1, 64, 0.5, k % 360, k % 90 - 45, k % 360 + 1, k % 360 + 2,
                flags.contains("crouch"), flags.contains("swing"), false, flags.contains("hurt"), flags.contains("fire"),
                flags.contains("swim"), flags.contains("fly"), flags.contains("sleep"),
                flags.contains("sleep") ? new BlockPos(1000, 64, 0) : null, use, 400 - k, 0.5F, k * 0.5F, 0, (byte) 0, 0);
    }

    /** A recorded player with these hands and frames: no armour, effects or keyframes. */
    public static PlayerActorData actor(String name, String textures, boolean leftHanded, ItemStack mainHand,
                                        ItemStack offHand, List<PlayerEcho> frames) {
        ItemStack none = ItemStack.f_41583_;
        // The UUID comes from the name, so the same name gives the same UUID on every run.
        return new PlayerActorData(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), textures, "",
                leftHanded, mainHand, offHand, none, none, none, none, List.of(), List.of(), List.of(), frames);
    }

    /** Sends the client a scene of the victim (and extras) from frame 0, in the chunk of its first frame, as the server does. */
    public static void sendScene(ServerPlayer to, PlayerActorData victim, List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras) {
        PlayerEcho at = victim.frames().get(0);
        PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), new GhostSceneSpawnS2CPacket(UUID.randomUUID(),
                to.m_9236_().m_46472_().m_135782_(), (int) Math.floor(at.x()) >> 4, (int) Math.floor(at.z()) >> 4, 0,
                victim, null, null, extras, List.of()));
    }

    public void stop() {
        // The client is stopped before the server.
        if (clientStarted) Minecraft.m_91087_().stop();
        server.stop();
    }
}
