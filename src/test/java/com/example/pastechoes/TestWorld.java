package com.example.pastechoes;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

    public void stop() {
        if (clientStarted) Minecraft.m_91087_().stop();
        server.stop();
    }
}
