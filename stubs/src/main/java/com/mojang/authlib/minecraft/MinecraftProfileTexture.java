// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** Skin/cape texture descriptor: url and metadata (e.g. "model" -> "slim"). */
public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() { return url; }

    /** The metadata value, or null. */
    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }

    public enum Type {
        SKIN, CAPE, ELYTRA;
    }
}
