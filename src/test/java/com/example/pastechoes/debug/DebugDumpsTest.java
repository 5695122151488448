/*
 * Checks PastEchoesDebugDumps.writeJson, which writes a JSON object to a timestamped file under
 * the game folder's config/pastechoes/dumps and returns its path. Each test first points FMLPaths
 * at its temp folder, so the files land there.
 */
package com.example.pastechoes.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugDumpsTest {
    @TempDir
    Path dir;

    @Test
    void writeJsonWritesPrettyJsonUnderConfigDumps() throws Exception {
        FMLPaths.setGameDir(dir);
        JsonObject json = new JsonObject();
        json.addProperty("victim", "Alex");
        json.addProperty("frames", 400);

        // The file name joins the kind, the id, and a date and time stamp of eight and six digits.
        Path out = PastEchoesDebugDumps.writeJson("scene", "abcd1234", json);
        assertEquals(dir.resolve("config/pastechoes/dumps"), out.getParent());
        assertTrue(out.getFileName().toString().matches("scene_abcd1234_\\d{8}_\\d{6}\\.json"), out.toString());
        String text = Files.readString(out);
        // Output is pretty-printed with two-space indents, keeps insertion order and has no
        // trailing newline.
        assertEquals("{\n  \"victim\": \"Alex\",\n  \"frames\": 400\n}", text);
        assertEquals(json, JsonParser.parseString(text));
    }

    @Test
    void missingNamesFallBackAndDeletedFolderIsRecreated() throws Exception {
        FMLPaths.setGameDir(dir);
        Path first = PastEchoesDebugDumps.writeJson("scene", "abcd1234", new JsonObject());
        Files.delete(first);
        Files.delete(first.getParent());
        // A null kind falls back to dump and an empty id to unknown, and this write also recreates
        // the dumps folder deleted just above.
        Path out = PastEchoesDebugDumps.writeJson(null, "", new JsonObject());
        assertTrue(out.getFileName().toString().matches("dump_unknown_\\d{8}_\\d{6}\\.json"), out.toString());
        assertEquals("{}", Files.readString(out));
    }
}
