// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common.util;


public interface NonNullConsumer<T> {
    void accept(T t);
}
