// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.resources;

/** Namespaced id "ns:path"; namespace [a-z0-9_.-], path [a-z0-9/._-], default namespace "minecraft". */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValid(namespace, false) || !isValid(path, true)) {
            // Vanilla throws ResourceLocationException here; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path" or "path" (namespace minecraft); throws IllegalArgumentException when invalid. */
    public ResourceLocation(String id) {
        this(namespaceOf(id), pathOf(id));
    }

    /** tryParse: null if invalid. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null || !isValid(namespaceOf(id), false) || !isValid(pathOf(id), true)) return null;
        return new ResourceLocation(id);
    }

    public String m_135815_() { return path; }

    /** getNamespace */
    public String m_135827_() { return namespace; }

    private static String namespaceOf(String id) {
        int i = id.indexOf(':');
        return i >= 1 ? id.substring(0, i) : "minecraft";
    }

    private static String pathOf(String id) {
        int i = id.indexOf(':');
        return i >= 0 ? id.substring(i + 1) : id;
    }

    /** [a-z0-9_.-], plus '/' in a path. */
    private static boolean isValid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (path && c == '/'))) return false;
        }
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }

    /** Compares path first, then namespace, as vanilla. */
    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
