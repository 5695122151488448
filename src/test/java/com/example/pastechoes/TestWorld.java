package com.example.pastechoes;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
        FMLPaths.setGameDir(gameDir);
        ModLoader.load(dist);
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
        for (int shot = 0; victim.m_6084_() && shot < 50; shot++) {
            Arrow arrow = new Arrow(level, stray);
            arrow.m_6034_(stray.m_20185_(), stray.m_20186_() + 1.5, stray.m_20189_());
            level.m_7967_(arrow);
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

    public void stop() {
        if (clientStarted) Minecraft.m_91087_().stop();
        server.stop();
    }
}
