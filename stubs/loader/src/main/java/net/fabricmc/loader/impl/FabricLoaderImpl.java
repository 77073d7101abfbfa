/*
 * Stand-in for the Fabric loader (the host program, not served). Its main, --gameDir DIR --version
 * MCVERSION, reads each DIR/mods/*.jar holding a fabric.mod.json, and each jar listed under its
 * "jars" as a candidate of its own, adds builtin minecraft and java, and hands the whole list to
 * dumpModList, the method Flap hooks. That prints a line per mod: id, version, the jar it loads
 * from and that jar's classes and nested jars.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    public Path gameDir = Path.of(".");
    private final Map<String, ModCandidateImpl> mods = new HashMap<>();

    public static void main(String[] args) throws IOException {
        List<ModCandidateImpl> candidates = new ArrayList<>();
        for (Path jar : modJars(args)) {
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                if (Files.exists(fs.getPath("fabric.mod.json"))) {
                    read(fs, List.of(jar), null, candidates);
                }
            }
        }
        candidates.add(builtin("minecraft", arg(args, "--version")));
        candidates.add(builtin("java", System.getProperty("java.specification.version")));
        candidates.forEach(c -> INSTANCE.mods.put(c.getId(), c));
        dumpModList(candidates);
    }

    private static void read(FileSystem fs, List<Path> paths, byte[] data, List<ModCandidateImpl> out) throws IOException {
        JsonObject json = json(fs.getPath("fabric.mod.json"));
        out.add(new ModCandidateImpl(new LoaderModMetadata(json), paths, data, false));
        for (String file : nestedJars(json)) {
            Path nested = fs.getPath(file);
            try (FileSystem nestedFs = FileSystems.newFileSystem(nested)) {
                read(nestedFs, null, Files.readAllBytes(nested), out);
            }
        }
    }

    private static ModCandidateImpl builtin(String id, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", version);
        return new ModCandidateImpl(new LoaderModMetadata(json), null, null, true);
    }

    private static void dumpModList(List<ModCandidateImpl> candidates) throws IOException {
        for (ModCandidateImpl c : candidates) {
            if (!c.hasPath()) {
                print(c.getId(), c.getVersion().getFriendlyString(), null);
                continue;
            }
            try (FileSystem fs = FileSystems.newFileSystem(c.getPaths().getFirst())) {
                print(c.getId(), c.getVersion().getFriendlyString(), fs.getPath("/"));
            }
        }
    }

    /**
     * Prints a mod's line; root is the root of its jar, or null where it has none.
     */
    public static void print(String id, String version, Path root) throws IOException {
        String where = "-";
        if (root != null) {
            try (Stream<Path> files = Files.walk(root)) {
                where = root.toUri() + " " + files.map(Path::toString).filter(f -> f.endsWith(".class") || f.endsWith(".jar")).sorted().toList();
            }
        }
        System.out.println(id + " " + version + " " + where);
    }

    /**
     * Takes the game folder from the arguments and lists the jars in its mods folder.
     */
    public static List<Path> modJars(String[] args) throws IOException {
        INSTANCE.gameDir = Path.of(arg(args, "--gameDir"));
        try (Stream<Path> files = Files.list(INSTANCE.gameDir.resolve("mods"))) {
            return files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
    }

    public static String arg(String[] args, String name) {
        int i = List.of(args).indexOf(name);
        if (i < 0 || i + 1 >= args.length) {
            throw new IllegalArgumentException("Usage: --gameDir DIR --version MCVERSION");
        }
        return args[i + 1];
    }

    public static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The files of the "jars" entries of a fabric.mod.json.
     */
    public static List<String> nestedJars(JsonObject fabricModJson) {
        return fabricModJson.has("jars") ? fabricModJson.getAsJsonArray("jars").asList().stream().map(e -> e.getAsJsonObject().get("file").getAsString()).toList() : List.of();
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id)).filter(ModCandidateImpl::hasPath).map(ModContainerImpl::new);
    }
}
