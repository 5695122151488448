// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.core;


public interface Registry<T> {
}
