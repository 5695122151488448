// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The host's server, on a world folder: {@link #start()} creates the overworld and posts
 * RegisterCommandsEvent and ServerStartedEvent; {@link #tick()} runs one game tick;
 * {@link #stop()} logs the players out and saves dirty saved data. Console feedback is printed and kept in {@link #consoleOutput}.
 */
public class MinecraftServer {
    /** Every line the console was sent, in order. */
    public final List<String> consoleOutput = new ArrayList<>();

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Creates the overworld, becomes the current server, posts RegisterCommandsEvent then ServerStartedEvent. */
    public MinecraftServer start() {
        m_129880_(Level.f_46428_);
        ServerLifecycleHooks.handleServerAboutToStart(this);
        running = true;
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        return this;
    }

    /**
     * One server tick as vanilla runs it: ServerTickEvent START, tick count +1, each level ticks
     * (game time +1, every entity - players included - ticks, removed entities dropped), ServerTickEvent END.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Runs n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Saves the dirty saved data of every level. */
    public void save() {
        for (ServerLevel level : levels.values()) level.m_8895_().save();
    }

    /** Logs every player out (PlayerLoggedOutEvent), saves, unloads the entities, then is no longer the current server. */
    public void stop() {
        for (var player : playerList.m_11314_()) playerList.leave(player);
        save();
        for (ServerLevel level : levels.values()) level.allEntities().forEach(e -> e.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK));
        running = false;
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public boolean isRunning() { return running; }

    public Path getWorldDir() { return worldDir; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getLevel: the level of a dimension, created on first request. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        // Creates a missing level on request, unlike vanilla, whose getLevel gives null for an
        // unloaded dimension.
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d));
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** The console as a command source: permission 4, feedback to the console. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4, this::sendSystemMessage);
    }

    /** Console output: prints the line and keeps it in {@link #consoleOutput}. */
    public void sendSystemMessage(Component message) {
        String line = message == null ? "" : message.getString();
        consoleOutput.add(line);
        System.out.println(line);
    }

    /** Runs a command line (leading '/' optional) for a source (e.g. a player's {@code m_20203_()}); its result, 0 on failure. */
    public int runCommand(CommandSourceStack source, String command) {
        return commands.performPrefixedCommand(source, command);
    }

    /** Runs a command line (leading '/' optional) as the console; returns the feedback lines it produced. */
    public List<String> runCommand(String command) {
        int before = consoleOutput.size();
        commands.performPrefixedCommand(createCommandSourceStack(), command);
        return new ArrayList<>(consoleOutput.subList(before, consoleOutput.size()));
    }
}
