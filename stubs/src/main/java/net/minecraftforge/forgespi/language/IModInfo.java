// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** A mod's metadata, read from its META-INF/mods.toml. */
public interface IModInfo {
    String getModId();
    String getDisplayName();
    ArtifactVersion getVersion();
}
