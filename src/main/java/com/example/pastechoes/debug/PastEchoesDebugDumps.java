/*
 * Writes pretty-printed JSON dumps under the Forge config directory, in pastechoes/dumps, named
 * prefix_sceneId_timestamp.json.
 */
package com.example.pastechoes.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraftforge.fml.loading.FMLPaths;

public final class PastEchoesDebugDumps {
    private PastEchoesDebugDumps() {}

    /**
     * Timestamps have one-second resolution, so two dumps with the same prefix and id within one
     * second get the same path and the second overwrites the first.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    public static Path dumpDir() {
        return FMLPaths.CONFIGDIR.get().resolve("pastechoes").resolve("dumps");
    }

    public static Gson gson() { return new GsonBuilder().setPrettyPrinting().create(); }

    public static Path writeJson(String prefix, String sceneId8, JsonElement element) throws IOException {
        // Creates any missing parent directories; this is a no-op when they already exist.
        Files.createDirectories(dumpDir());
        String ts = LocalDateTime.now().format(TS_FMT);
        // A null or empty prefix becomes "dump" and a null or empty id becomes "unknown", so the
        // filename never has empty segments.
        String safePrefix = (prefix == null || prefix.isEmpty()) ? "dump" : prefix;
        String safeId = (sceneId8 == null || sceneId8.isEmpty()) ? "unknown" : sceneId8;
        Path out = dumpDir().resolve(safePrefix + "_" + safeId + "_" + ts + ".json");
        String json = gson().toJson(element);
        Files.writeString(out, json, StandardCharsets.UTF_8);
        return out;
    }
}
