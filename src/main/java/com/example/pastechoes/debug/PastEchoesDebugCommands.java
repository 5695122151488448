/*
 * Registers an operator-only (permission level 2) `/pastechoes debug` command tree when Forge
 * fires its command registration event. Most branches are small inline lambdas that read or write
 * state held elsewhere. The status and version replies and the logs/chat toggles use the static
 * fields in PastEchoesDebug, so a toggle takes effect at once for every later onLogs/onChat check.
 * Scene clearing, the loop radius and the scene list are delegated to GhostSceneManager. Each
 * handler returns 1 on success.
 */
package com.example.pastechoes.debug;

import com.example.pastechoes.ghost.GhostSceneManager;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge-bus subscriber, so the handler runs every time commands are (re)registered, not just once
 * at mod load.
 */
@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PastEchoesDebugCommands {
    private PastEchoesDebugCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("pastechoes")
                .requires(cs -> cs.m_6761_(2))
                .then(Commands.m_82127_("debug")
                    .then(Commands.m_82127_("status")
                        .executes(ctx -> {
                            // Status prints the raw runtime fields; it does not combine them with
                            // COMPILED_IN as onLogs/onChat do.
                            CommandSourceStack src = ctx.getSource();
                            // The second argument false keeps read-only replies to the caller,
                            // while the state-changing branches below pass true so the change is
                            // also broadcast to other operators.
                            src.m_288197_(() -> Component.m_237113_(
                                    "PastEchoes debug: logs=" + PastEchoesDebug.LOGS +
                                    " chat=" + PastEchoesDebug.CHAT +
                                    " verbose=" + PastEchoesDebug.VERBOSE
                            ), false);
                            return 1;
                        }))
                    .then(Commands.m_82127_("version")
                        .executes(ctx -> {
                            // Falls back to "unknown" when no mod container with this id is found.
                            String modVersion = ModList.get().getModContainerById("pastechoes")
                                    .map(c -> c.getModInfo().getVersion().toString())
                                    .orElse("unknown");
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "PastEchoes version=" + modVersion +
                                    " protocol=" + PastEchoesNetwork.getProtocolVersion() +
                                    " debugCompiledIn=" + PastEchoesDebug.COMPILED_IN
                            ), false);
                            return 1;
                        }))
                    .then(toggleLiteral("logs", () -> PastEchoesDebug.LOGS, v -> PastEchoesDebug.LOGS = v))
                    .then(toggleLiteral("chat", () -> PastEchoesDebug.CHAT, v -> PastEchoesDebug.CHAT = v))
                    .then(Commands.m_82127_("clear_scenes")
                        .executes(ctx -> {
                            // Passes the server taken from the command source, so clearing is not
                            // limited to the caller's level.
                            GhostSceneManager.clearAllScenes(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared all PastEchoes scenes."), true);
                            return 1;
                        })
                    )
                    .then(Commands.m_82127_("loop_radius")
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "localLoopRadiusBlocks=" + GhostSceneManager.getLocalLoopRadiusBlocks()
                            ), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(4, 256))
                            .executes(ctx -> {
                                int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
                                GhostSceneManager.setLocalLoopRadiusBlocks(blocks);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "Set localLoopRadiusBlocks=" + blocks
                                ), true);
                                return 1;
                            })
                        )
                    )
                    .then(Commands.m_82127_("list_scenes")
                        .executes(ctx -> listScenes(ctx.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(ctx -> listScenes(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page")))
                        )
                    )
                )
        );
    }

    /**
     * Builds the on/off/toggle sub-literals for one boolean; toggle reads the getter again after
     * setting, so its reply reports the new value, e.g. false flips to and prints true.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> toggleLiteral(String name, BoolGetter getter, BoolSetter setter) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("on").executes(ctx -> { setter.set(true); ctx.getSource().m_288197_(() -> Component.m_237113_("Set " + name + "=true"), true); return 1; }))
                .then(Commands.m_82127_("off").executes(ctx -> { setter.set(false); ctx.getSource().m_288197_(() -> Component.m_237113_("Set " + name + "=false"), true); return 1; }))
                .then(Commands.m_82127_("toggle").executes(ctx -> { setter.set(!getter.get()); ctx.getSource().m_288197_(() -> Component.m_237113_("Set " + name + "=" + getter.get()), true); return 1; }));
    }

    /**
     * Small functional interfaces that let the lambdas above read and assign the static fields in
     * PastEchoesDebug.
     */
    private interface BoolGetter { boolean get(); }
    private interface BoolSetter { void set(boolean v); }

    /**
     * Prints one page of up to 10 scene lines, clamping any requested page into range instead of
     * failing.
     */
    private static int listScenes(CommandSourceStack source, int page) {
        List<String> lines = GhostSceneManager.debugListScenes();
        int pageSize = 10;
        // Ceiling division with a floor of one page: 23 lines give (23+9)/10 = 3 pages, and 0
        // lines still give 1 page.
        int pageCount = Math.max(1, (lines.size() + pageSize - 1) / pageSize);
        // A request for page 7 of 3 becomes page 3, so start is 20 and end is min(23, 30) = 23.
        int clampedPage = Math.min(pageCount, Math.max(1, page));
        int start = (clampedPage - 1) * pageSize;
        int end = Math.min(lines.size(), start + pageSize);
        source.m_288197_(() -> Component.m_237113_("PastEchoes scenes (" + lines.size() + ") page " + clampedPage + "/" + pageCount + ":"), false);
        // The header is still sent for an empty list, followed by a single "(none)" line.
        if (lines.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("  (none)"), false);
            return 1;
        }
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            // Copying into the local line gives the lambda an effectively final value to capture.
            source.m_288197_(() -> Component.m_237113_("  " + line), false);
        }
        return 1;
    }
}
