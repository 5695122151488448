// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level;


public interface LevelAccessor extends BlockGetter {
    boolean m_5776_();
}
