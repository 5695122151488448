// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Skin manager without downloads: textures come from decoding the profile's "textures" property
 * (base64 JSON); each gets a location minecraft:skins/&lt;sha1 of the texture name&gt;;
 * registerSkins records the request and calls back at once.
 */
public class SkinManager {
    /** The skin shown for a profile without textures. */
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private final List<GameProfile> requests = new ArrayList<>();

    /** registerSkins: records the request, then calls back for each texture the profile has */
    public void m_118817_(GameProfile profile, SkinManager.SkinTextureCallback callback, boolean requireSecure) {
        requests.add(profile);
        decode(profile, requireSecure).forEach((type, texture) -> callback.m_118856_(type, location(type, texture), texture));
    }

    /** getInsecureSkinLocation: the skin texture's location, else the default skin */
    public ResourceLocation m_240306_(GameProfile profile) {
        MinecraftProfileTexture skin = m_118815_(profile).get(MinecraftProfileTexture.Type.SKIN);
        if (skin != null) {
            return location(MinecraftProfileTexture.Type.SKIN, skin);
        }
        // Always Steve here; vanilla picks the default skin from the profile's UUID.
        return DEFAULT_SKIN;
    }

    /** getInsecureSkinInformation: the profile's textures (empty when it has none) */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        return decode(profile, false);
    }

    /** Host: the profiles passed to registerSkins, in order. */
    public List<GameProfile> requests() {
        return Collections.unmodifiableList(requests);
    }

    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> decode(GameProfile profile, boolean requireSecure) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> result = new EnumMap<>(MinecraftProfileTexture.Type.class);
        Collection<Property> properties = profile.getProperties().get("textures");
        if (properties == null || properties.isEmpty()) {
            return result;
        }
        Property property = properties.iterator().next();
        // Only checks that a signature exists; authlib also verifies it when a secure result is
        // required.
        if (requireSecure && property.getSignature() == null) {
            return result;
        }
        try {
            String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
            JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
            for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
                JsonObject texture = entry.getValue().getAsJsonObject();
                Map<String, String> metadata = new HashMap<>();
                if (texture.has("metadata")) {
                    texture.getAsJsonObject("metadata").entrySet().forEach(m -> metadata.put(m.getKey(), m.getValue().getAsString()));
                }
                result.put(MinecraftProfileTexture.Type.valueOf(entry.getKey()),
                        new MinecraftProfileTexture(texture.get("url").getAsString(), metadata));
            }
        } catch (RuntimeException badTextures) {
            // As authlib: a property that cannot be decoded means no textures.
            result.clear();
        }
        return result;
    }

    /** skins/, capes/ or elytra/ plus the SHA-1 of the texture's name (the url's file name without extension). */
    private static ResourceLocation location(MinecraftProfileTexture.Type type, MinecraftProfileTexture texture) {
        String folder = switch (type) {
            case SKIN -> "skins/";
            case CAPE -> "capes/";
            case ELYTRA -> "elytra/";
        };
        String hash = texture.getUrl().substring(texture.getUrl().lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
        try {
            // SHA-1 of the UTF-8 bytes; vanilla hashes the UTF-16 chars (Guava
            // hashUnencodedChars), so the hex differs.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(hash.getBytes(StandardCharsets.UTF_8));
            return new ResourceLocation("minecraft", folder + HexFormat.of().formatHex(sha1));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Skin load callback. */
    public interface SkinTextureCallback {
        /** onSkinTextureAvailable */
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
