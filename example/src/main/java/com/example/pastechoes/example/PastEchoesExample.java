/*
 * Drives one scripted run of the mod. It loads the mod for the client side, starts a server on the
 * world folder, joins two players and starts Steve's client, then has a Stray shoot Alex until he
 * dies. After the death it samples Steve's client every 40 ticks with printClient. It then feeds
 * console lines to the server as commands until input ends, and stops the server.
 */
package com.example.pastechoes.example;

import com.example.pastechoes.entity.EchoEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The host's part, on the stand-in: loads the mod as Forge would, runs a world with one client, lets
 * a Stray shoot Alex until he dies, shows what Steve's client replays, then answers console commands.
 * Usage: PastEchoesExample [world folder]; a second start on the same folder loads the saved scene.
 */
public final class PastEchoesExample {
    public static void main(String[] args) throws Exception {
        // The path is made absolute so that getParent below gives a folder even for a one-part
        // path such as "world".
        Path worldDir = Path.of(args.length > 0 ? args[0] : "run/world").toAbsolutePath();
        // Set before ModLoader.load so that loading sees it; the game directory is the folder
        // holding the world.
        FMLPaths.setGameDir(worldDir.getParent());
        ModLoader.load(Dist.CLIENT);
        // Prints "?" when no container with id pastechoes is listed.
        System.out.println("Loaded Past Echoes " + ModList.get().getModContainerById("pastechoes")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?") + "; world " + worldDir);

        MinecraftServer server = new MinecraftServer(worldDir).start();
        ServerLevel level = server.m_129783_();
        ServerPlayer alex = server.m_6846_().join("Alex");
        ServerPlayer steve = server.m_6846_().join("Steve");
        alex.m_6034_(0.5, 64, 0.5);
        steve.m_6034_(6.5, 64, 3.5);
        Minecraft.start(steve);
        Minecraft client = Minecraft.m_91087_();

        Stray stray = EntityType.f_20481_.m_20615_(level);
        stray.m_6034_(8.5, 64, -6.5);
        level.m_7967_(stray);

        // Alex walks east while the Stray shoots; each arrow flies 8 ticks, then hits.
        Arrow arrow = null;
        // Counts ticks since the current arrow was spawned and is reset with each shot.
        int arrowTicks = 0;
        for (int tick = 0; alex.m_6084_() && tick < 2000; tick++) {
            alex.m_6034_(alex.m_20185_() + 0.1, alex.m_20186_(), alex.m_20189_());
            alex.m_146922_(-90.0F);
            // A shot starts only when no arrow is in flight, from tick 40 on and on multiples of
            // 30. The first comes at tick 60, and because a flight ends 8 ticks after its start,
            // the next comes every 30 ticks.
            if (arrow == null && tick >= 40 && tick % 30 == 0) {
                arrow = new Arrow(level, stray);
                arrow.m_6034_(stray.m_20185_(), stray.m_20186_() + 1.5, stray.m_20189_());
                level.m_7967_(arrow);
                arrowTicks = 0;
            } else if (arrow != null && ++arrowTicks < 8) {
                // Moves the arrow by a share f of its remaining gap to Alex, aimed 1.2 above his
                // second coordinate. f is 1/8 at arrowTicks 1, 1/4 at 5 and 1/2 at 7, so each step
                // closes more of what is left.
                double f = 1.0 / (8 - arrowTicks + 1);
                arrow.m_6034_(arrow.m_20185_() + (alex.m_20185_() - arrow.m_20185_()) * f,
                        arrow.m_20186_() + (alex.m_20186_() + 1.2 - arrow.m_20186_()) * f,
                        arrow.m_20189_() + (alex.m_20189_() - arrow.m_20189_()) * f);
            } else if (arrow != null) {
                // Reached when the pre-increment makes arrowTicks 8, one tick after the last move.
                // The hit deals 4 with the arrow as direct source and the Stray as causing entity;
                // the arrow is then discarded and the slot freed for the next shot.
                alex.m_6469_(new DamageSource(DamageTypes.ARROW, arrow, stray), 4.0F);
                arrow.m_146870_();
                arrow = null;
            }
            // The server ticks before the client on every tick, so the client handles what the
            // server did on that same tick.
            server.tick();
            client.tick();
        }
        System.out.println("Alex died at tick " + server.m_129921_());

        // A scene loops over 400 frames (20 s); the Stray only shows in the part that was recorded.
        for (int second = 2; second <= 22; second += 2) {
            for (int i = 0; i < 40; i++) {
                server.tick();
                client.tick();
            }
            printClient(second, client);
        }

        System.out.println("Console: type commands (e.g. pastechoes debug list_scenes); end of input stops the server.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped and the rest are stripped before running; the loop ends only
            // when readLine returns null at end of input.
            if (!line.isBlank()) server.runCommand(line.strip());
        }
        server.stop();
        System.out.println("Server stopped; scenes saved in " + worldDir.resolve("data"));
    }

    /** What Steve's client holds: echoes, ghost mobs and arrows of the scenes, and how an echo renders. */
    private static void printClient(int second, Minecraft client) {
        System.out.println("[client " + second + "s]");
        // Hidden entities other than echoes are only counted, while echoes are always listed and
        // marked when hidden between loops.
        int hidden = 0;
        for (Entity entity : client.f_91073_.m_104735_()) {
            if (entity.m_20145_() && !(entity instanceof EchoEntity)) {
                hidden++;
                continue;
            }
            CompoundTag tag = entity.getPersistentData();
            String where = String.format("(%.1f, %.1f, %.1f)", entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            if (entity instanceof EchoEntity echo) {
                // Uses a fresh buffer per echo, so the draws listed below belong to this echo
                // alone.
                MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
                client.m_91290_().m_114384_(echo, 0, 0, 0, 0, 1.0F, new PoseStack(), buffers, 0xF000F0);
                buffers.m_109911_(); // the frame ends: what is still batched is drawn
                System.out.println("  echo " + echo.m_7755_().getString() + " at " + where + " frame " + echo.getPlaybackIndex()
                        + (echo.m_20145_() ? " (hidden)" : "") + " scene " + tag.m_128342_("PastEchoesSceneId").toString().substring(0, 8));
                buffers.draws().forEach(d -> System.out.println("    draws " + d.name() + " " + d.texture() + " colour " + Arrays.toString(d.shaderColor())));
            } else if (tag.m_128403_("PastEchoesSceneId")) {
                System.out.println("  ghost " + entity.m_6095_().m_147048_() + " (" + tag.m_128461_("PastEchoesRole") + ") at " + where);
            }
        }
        if (hidden > 0) System.out.println("  (" + hidden + " ghosts hidden at this frame)");
    }
}
