// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Multimap name -> properties (real: a guava ForwardingMultimap). */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    /** All properties under the key (a live view; empty when none). */
    public Collection<Property> get(String key) { return map.computeIfAbsent(key, k -> new ArrayList<>()); }

    public boolean put(String key, Property value) { return get(key).add(value); }
}
