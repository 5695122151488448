// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the console (permission 4) or an entity such as a player (its op level). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String name;
    private final int permissionLevel;
    private final Consumer<Component> output;

    /**
     * @param entity the source entity, null for the console
     * @param output where feedback to this source goes
     */
    public CommandSourceStack(MinecraftServer server, Entity entity, String name, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /**
     * sendSuccess: the message goes to this source; with broadcast, also (as "[name: message]")
     * to every other online op and, when the source is not the console, to the console.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component msg = message.get();
        output.accept(msg);
        if (!broadcastToOps || server == null) return;
        // Literal text here; vanilla sends a grey italic translated admin line and obeys the
        // feedback game rules.
        Component admin = Component.m_237113_("[" + name + ": " + msg.getString() + "]");
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p != entity && server.m_6846_().isOp(p.m_36316_())) p.m_213846_(admin);
        }
        if (entity != null) server.sendSystemMessage(admin);
    }

    /** sendFailure: the error goes to this source. */
    public void sendFailure(Component message) { output.accept(message); }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity: the source entity, null for the console. */
    public Entity m_81373_() { return entity; }

    /** getTextName */
    public String getTextName() { return name; }

    public int getPermissionLevel() { return permissionLevel; }
}
