// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Registry map both ways. On first lookup by id it loads the class holding the vanilla entries, so they are present. */
final class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final String contentClass;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private boolean loaded;

    ForgeRegistry(String name, String contentClass) {
        this.name = name;
        this.contentClass = contentClass;
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        try {
            Class.forName(contentClass, true, ForgeRegistry.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public ResourceLocation getKey(V value) { return value == null ? null : keys.get(value); }

    @Override public V getValue(ResourceLocation key) { load(); return byKey.get(key); }

    @Override
    public void register(ResourceLocation key, V value) {
        V old = byKey.put(key, value);
        if (old != null) keys.remove(old);
        keys.put(value, key);
    }

    @Override public String toString() { return "Registry[" + name + "]"; }
}
