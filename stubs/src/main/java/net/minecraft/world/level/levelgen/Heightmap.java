// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.levelgen;


public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES;
    }
}
