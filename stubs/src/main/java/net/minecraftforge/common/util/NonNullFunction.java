// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common.util;


public interface NonNullFunction<T, R> {
    R apply(T t);
}
