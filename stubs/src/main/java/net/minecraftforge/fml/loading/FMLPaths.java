// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Well-known folders, relative to the game folder (the working directory unless the host sets one). */
public enum FMLPaths {
    /**
     * Only two of Forge's folders exist in this stub.
     */
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path base = gameDir != null ? gameDir : Paths.get("").toAbsolutePath();
        return relative.isEmpty() ? base : base.resolve(relative);
    }

    /** Host side: sets the game folder (null = back to the working directory). */
    public static void setGameDir(Path dir) {
        gameDir = dir == null ? null : dir.toAbsolutePath().normalize();
    }
}
