// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;


public enum HumanoidArm {
    /**
     * No getOpposite here, unlike vanilla.
     */
    LEFT, RIGHT;
}
