// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data, one {@code <id>.dat} file per id in the data folder (gzip NBT of the form
 * {@code {"data": tag}}, as vanilla writes it). No folder = nothing read or written.
 */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the cached data for the id, else loaded from its file, else created (and cached). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data = null;
        Path file = file(name);
        if (file != null && Files.isRegularFile(file)) {
            try {
                data = loader.apply(NbtIo.readCompressed(file).m_128469_("data"));
            } catch (IOException e) {
                // Unlike vanilla, which logs a read failure and falls back to the factory, this
                // throws.
                throw new UncheckedIOException("could not read saved data " + file, e);
            }
        }
        if (data == null) data = factory.get();
        cache.put(name, data);
        return data;
    }

    /** save: writes every dirty data to its file and marks it clean. */
    public void save() {
        if (dataFolder == null) return;
        for (Map.Entry<String, SavedData> en : cache.entrySet()) {
            SavedData data = en.getValue();
            if (!data.m_77764_()) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file(en.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException("could not save saved data " + en.getKey(), e);
            }
            data.m_77760_(false);
        }
    }

    private Path file(String name) {
        return dataFolder == null ? null : dataFolder.resolve(name + ".dat");
    }
}
