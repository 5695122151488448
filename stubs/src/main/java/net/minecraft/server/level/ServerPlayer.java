// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

/** A player on the server. What it is sent ({@code m_213846_}) is kept in {@link #systemMessages}. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** The plain text of every system message sent to this player, in order. */
    public final List<String> systemMessages = new ArrayList<>();

    /** Vanilla's constructor: placed at the level's spawn (0, top of the column at 0,0, 0). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0), 0.0F, profile);
        this.f_8924_ = server;
    }

    /** sendSystemMessage: recorded as plain text. */
    public void m_213846_(Component message) {
        // Only recorded here; the real method sends the message to the player's client.
        systemMessages.add(message == null ? "" : message.getString());
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** The op level of this player (0 = not an op), from the player list. */
    public int getPermissionLevel() {
        return f_8924_ == null ? 0 : f_8924_.m_6846_().getOpLevel(m_36316_());
    }

    /** hasPermissions: this player's op level is at least the level asked. */
    @Override
    public boolean m_20310_(int level) { return getPermissionLevel() >= level; }

    /** createCommandSourceStack: this player as a command source, with its op level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(f_8924_, this, m_36316_().getName(), getPermissionLevel(), this::m_213846_);
    }

    /**
     * The player throws a stack (the Q key): an ItemEntity at its eye height thrown by it, then
     * ItemTossEvent; unless cancelled the item joins the level. Returns the item entity, or null.
     */
    public ItemEntity tossItem(ItemStack stack) {
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.32, m_20189_(), stack);
        item.m_32010_(40);
        item.m_32052_(m_20148_());
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }
}
