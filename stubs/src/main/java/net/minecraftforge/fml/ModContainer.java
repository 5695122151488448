// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod: its metadata and (once constructed) its @Mod instance. */
public abstract class ModContainer {
    private final IModInfo modInfo;

    protected ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() { return modInfo.getModId(); }
    public IModInfo getModInfo() { return modInfo; }
    /** The constructed @Mod object, or null before construction. */
    public abstract Object getMod();
}
