// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * The client's own player (real chain: AbstractClientPlayer -> Player). It mirrors a server player:
 * each tick, after the usual bookkeeping, it takes that player's position, rotations and pose (the
 * stand-in has no input or movement of its own).
 */
public class LocalPlayer extends Player {
    private final ServerPlayer source;

    public LocalPlayer(ClientLevel level, ServerPlayer source) {
        super(EntityType.f_20532_, level, source.m_36316_());
        this.source = source;
        followSource();
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        f_20884_ = f_20883_;
        f_20886_ = m_6080_();
    }

    /** Host: the server player this client player mirrors. */
    public ServerPlayer source() {
        return source;
    }

    @Override
    public void m_8119_() {
        // Nothing is sent; vanilla's local player sends its position to the server each tick.
        super.m_8119_();
        followSource();
    }

    private void followSource() {
        m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        m_146922_(source.m_146908_());
        m_146926_(source.m_146909_());
        m_5616_(source.m_6080_());
        m_5618_(source.f_20883_);
        m_20124_(source.m_20089_());
    }
}
