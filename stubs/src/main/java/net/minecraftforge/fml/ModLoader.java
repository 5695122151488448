// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.server.Bootstrap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.RegisterEvent;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Loads the mods on the classpath as Forge does (see host-behaviour.md, "Loading the mod"). */
public class ModLoader {
    /** Metadata of one [[mods]] entry. */
    private record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
    }

    /** A loaded mod with its own mod bus. */
    private static final class Container extends ModContainer {
        final IEventBus bus = new EventBus();
        Object mod;

        Container(IModInfo info) {
            super(info);
        }

        @Override
        public Object getMod() { return mod; }
    }

    /**
     * Scans every mod (META-INF/mods.toml on the classpath), constructs it, registers its subscribers
     * and posts the mod-bus events in order. Loading again starts over: the game bus loses its
     * listeners and every mod gets a new mod bus.
     */
    public static void load(Dist dist) {
        ((EventBus) MinecraftForge.EVENT_BUS).clearListeners();
        ModList.get().clear();
        FMLJavaModLoadingContext.setCurrent(null);

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ModLoader.class.getClassLoader();
        List<Container> mods = new ArrayList<>();
        Map<Container, List<Class<?>>> classesOf = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                List<IModInfo> infos = readModsToml(url);
                if (infos.isEmpty()) continue;
                List<Class<?>> classes = new ArrayList<>();
                // Every class in the file is loaded here, though not initialized, so its
                // annotations can be read; Forge reads them from its bytecode scan without loading
                // the classes.
                for (String name : classNames(url)) classes.add(Class.forName(name, false, loader));
                for (IModInfo info : infos) {
                    Container mod = new Container(info);
                    mods.add(mod);
                    // A subscriber without modid belongs to the first mod of its file.
                    classesOf.put(mod, info == infos.get(0) ? classes : List.of());
                    ModList.get().add(mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        Bootstrap.bootStrap();

        for (Container mod : mods) {
            FMLJavaModLoadingContext.setCurrent(mod.bus);
            List<Class<?>> all = new ArrayList<>();
            classesOf.values().forEach(all::addAll);
            for (Class<?> c : all) {
                Mod ann = c.getAnnotation(Mod.class);
                if (ann != null && ann.value().equals(mod.getModId())) mod.mod = construct(c);
            }
            for (Class<?> c : all) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
                boolean mine = sub.modid().isEmpty() ? classesOf.get(mod).contains(c) : sub.modid().equals(mod.getModId());
                if (!mine) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? mod.bus : MinecraftForge.EVENT_BUS).register(c);
            }
        }

        // A single RegisterEvent goes to each mod bus, whereas Forge posts a separate
        // RegisterEvent for each registry.
        postToMods(mods, new RegisterEvent());
        postToMods(mods, new RegisterCapabilitiesEvent());
        postToMods(mods, new EntityAttributeCreationEvent());
        // Each mod bus gets the setup event in turn on the calling thread, whereas in Forge
        // FMLCommonSetupEvent is a parallel-dispatch event handled on worker threads.
        postToMods(mods, new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) postToMods(mods, new EntityRenderersEvent.RegisterRenderers());
    }

    private static void postToMods(Iterable<Container> mods, Event event) {
        for (Container mod : mods) {
            FMLJavaModLoadingContext.setCurrent(mod.bus);
            mod.bus.post(event);
        }
    }

    private static Object construct(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("Constructing " + c.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod class " + c.getName(), e);
        }
    }

    /** The [[mods]] entries of a mods.toml: modId, version and displayName from their key="value" lines. */
    private static List<IModInfo> readModsToml(URL url) throws IOException {
        List<Map<String, String>> entries = new ArrayList<>();
        Map<String, String> current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String t = line.trim();
                if (t.startsWith("[")) {
                    current = t.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    if (current != null) entries.add(current);
                }
                int eq = t.indexOf('=');
                if (current == null || eq < 0 || t.startsWith("#")) continue;
                String value = t.substring(eq + 1).trim();
                // Only a double-quoted value on one line is kept, cut at its second quote, so
                // escaped quotes and single-quoted, multi-line or unquoted values are dropped;
                // Forge reads mods.toml with a full TOML parser.
                if (value.length() >= 2 && value.charAt(0) == '"' && value.indexOf('"', 1) > 0) {
                    current.put(t.substring(0, eq).trim(), value.substring(1, value.indexOf('"', 1)));
                }
            }
        }
        List<IModInfo> mods = new ArrayList<>();
        for (Map<String, String> e : entries) {
            String id = e.get("modId");
            if (id != null) {
                mods.add(new ModInfo(id, e.getOrDefault("displayName", id), new DefaultArtifactVersion(e.getOrDefault("version", "0"))));
            }
        }
        return mods;
    }

    /** The classes of the directory or jar that holds the given mods.toml, sorted by name. */
    private static List<String> classNames(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) toml.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(ModLoader::isClassFile)
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root;
            try {
                root = Paths.get(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace('\\', '/')).filter(ModLoader::isClassFile)
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        }
        Collections.sort(names);
        return names;
    }

    private static boolean isClassFile(String name) {
        return name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class")
                && !name.startsWith("META-INF/");
    }
}
