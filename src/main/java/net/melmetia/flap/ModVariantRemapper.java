/*
 * Detects mods built for a different Fabric intermediary variant than the running loader and sends
 * them through the bundled mod-remapping pipeline before the loader uses them. Fabric and Quilt
 * entry points each work out the Minecraft version and the loader's variant, then wrap every
 * candidate in a shared WrappedModCandidate view. checkForRemapping reads each jar's manifest and
 * files mismatched mods into MODS_TO_REMAP. doRemap then drains a queue of remapper contexts, and
 * those remappers read the static state (MODS_BY_ID, MODS_TO_REMAP, CURRENT_CONTEXT, MEM_FS)
 * filled here. A shutdown hook closes the in-memory file system.
 */
package net.melmetia.flap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.game.minecraft.McVersion;
import net.melmetia.flap.lib.crossremapper.FabricModRemapper;
import net.melmetia.flap.lib.gson.Gson;
import net.melmetia.flap.lib.gson.GsonBuilder;
import net.melmetia.flap.lib.gson.JsonArray;
import net.melmetia.flap.lib.gson.JsonElement;
import net.melmetia.flap.lib.gson.JsonObject;
import net.melmetia.flap.lib.guava.hash.Hashing;
import net.melmetia.flap.lib.modremappingapi.api.v2.ModRemapper;
import net.melmetia.flap.lib.modremappingapi.impl.ModRemappingAPIImpl;
import net.melmetia.flap.lib.modremappingapi.impl.context.ModRemapperContext;
import net.melmetia.flap.lib.modremappingapi.impl.context.ModRemmaperV2Context;
import net.melmetia.flap.lib.wfvaio.FabricVariants;
import net.melmetia.flap.lib.wfvaio.WhichFabricVariantAmIOn;
import net.melmetia.flap.transformers.QLoaderTransformer;

import org.jetbrains.annotations.Nullable;
import org.quiltmc.loader.impl.fabric.util.version.Quilt2FabricVersion;
import org.quiltmc.loader.impl.plugin.base.InternalModOptionBase;
import org.quiltmc.loader.impl.plugin.quilt.BuiltinModOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModVariantRemapper {
    public static final Logger log;

    static {
        final ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader()); // Create the logger with the platform class loader as context
        log = LoggerFactory.getLogger("ModVariantRemapper");
        Thread.currentThread().setContextClassLoader(ctx);
    }

    public static final FileSystem MEM_FS;

    static {
        try {
            // The class is loaded and initialized through the system class loader, so the file
            // system comes from that loader's copy of the class rather than from this loader. Any
            // failure, including a null or wrong-typed result, aborts class initialization.
            Class<?> c = Class.forName("net.melmetia.flap.FlapClassloadingFence", true, ClassLoader.getSystemClassLoader());
            MEM_FS = (FileSystem) c.getMethod("getMemFs").invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ids in this set are still recorded in MODS_BY_ID but are never copied, inspected for a
     * variant, hashed or remapped; it is filled by the static block further down, which runs
     * before any method can be called.
     */
    private static final Set<String> MODID_BLACKLIST = new HashSet<>();

    /**
     * Set by whichever transform entry point runs; null until then.
     */
    public static Version MINECRAFT_VERSION;
    /**
     * Points at the remapper context currently being driven by doRemap, replaced on each loop pass
     * and left at the last one afterwards.
     */
    public static ModRemapperContext<?> CURRENT_CONTEXT;

    public static final Map<String, WrappedModCandidate> MODS_BY_ID = new HashMap<>();
    /**
     * Keyed by the variant a mod was built for, never by the target; only mods whose variant
     * differs from the loader's land here.
     */
    public static final Map<FabricVariants, List<WrappedModCandidate>> MODS_TO_REMAP = new HashMap<>();
    public static final Gson GSON = new GsonBuilder().create();
    /**
     * True only when the system property flap.log.debug is set to "true".
     */
    public static final boolean DEBUG_LOG = Boolean.getBoolean("flap.log.debug");

    public static void transformModCandidatesFabric(List<ModCandidateImpl> candidates) {
        // Which Minecraft version are we on?
        ModCandidateImpl minecraft = candidates.stream()
                .filter(c -> c.getId().equals("minecraft"))
                .findFirst()
                .orElseThrow();
        // The entry point throws NoSuchElementException if no candidate has the id minecraft.
        MINECRAFT_VERSION = minecraft.getVersion();
        // The friendly version string serves as both id and release name, and its normalized form
        // is what manifest-based variant detection compares against.
        final String normalizedMcVersion = new McVersion.Builder().setId(MINECRAFT_VERSION.getFriendlyString())
                .setNameAndRelease(MINECRAFT_VERSION.getFriendlyString())
                .build()
                .getNormalized();

        // Which variant is the loader on?
        FabricVariants currentVariant = WhichFabricVariantAmIOn.getVariant();

        // Check mods
        candidates.forEach(c -> {
            // Builtin candidates are neither copied nor recorded in MODS_BY_ID.
            if (c.isBuiltin()) return; // Skip builtins

            if (!MODID_BLACKLIST.contains(c.getId())) {
                try {
                    // Extract to the memory FS
                    if (!c.hasPath()) {
                        // Candidates with no path of their own are copied under /unpacked-mods on
                        // the memory file system and that copy becomes their only path. A failed
                        // copy is logged, and the candidate is still checked below with whatever
                        // paths it has.
                        c.setPaths(Collections.singletonList(c.copyToDir(MEM_FS.getPath("/unpacked-mods"), false)));
                    }
                } catch (Exception e) {
                    log.warn("Failed to copy {} to temp location", c.getId(), e);
                }
            }

            // Blacklisted candidates still reach this call so they get registered by id; the
            // blacklist check inside returns before any jar is opened.
            checkForRemapping(new FabricWrappedModCandidate(c), normalizedMcVersion, currentVariant);
        });

        doRemap();
    }

    public static void transformModCandidatesQuilt(List<InternalModOptionBase> options) {
        // Which Minecraft version are we on?
        InternalModOptionBase minecraft = options.stream()
                .filter(c -> c.id().equals("minecraft"))
                .findFirst()
                .orElseThrow();
        // The Quilt version is converted to a Fabric Version so MINECRAFT_VERSION has the same
        // type on both loaders.
        MINECRAFT_VERSION = Quilt2FabricVersion.toFabric(minecraft.version());
        final String normalizedMcVersion = new org.quiltmc.loader.impl.game.minecraft.McVersion.Builder().setId(MINECRAFT_VERSION.getFriendlyString())
                .setNameAndRelease(MINECRAFT_VERSION.getFriendlyString())
                .build()
                .getNormalized();

        // Which variant is the loader on?
        FabricVariants currentVariant = WhichFabricVariantAmIOn.getVariant();

        // Check mods
        options.forEach(c -> {
            // Unlike the Fabric path, nothing is copied here; getModHash for these options later
            // hashes the source file from().
            if (c instanceof BuiltinModOption || c.from() == null) return; // Skip builtins and options without a source file

            checkForRemapping(new QuiltWrappedModOption(c), normalizedMcVersion, currentVariant);
        });

        doRemap();
    }

    private static void checkForRemapping(WrappedModCandidate wrapped, String normalizedMcVersion, FabricVariants currentVariant) {
        // Don't try to remap these IDs because they don't need it, or won't work
        MODS_BY_ID.put(wrapped.getId(), wrapped);
        if (MODID_BLACKLIST.contains(wrapped.getId())) return;
        // Identify the mod's intermediary variant
        try {
            Path manifest = wrapped.resolveInJar("/META-INF/MANIFEST.MF");
            // Jars without a manifest are never queued, whatever variant they target.
            if (manifest != null && Files.exists(manifest)) {
                Manifest mn;
                try (InputStream in = Files.newInputStream(manifest)) {
                    mn = new Manifest(in);
                }
                Map<String, Object> attributes = mn.getMainAttributes()
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue));

                FabricVariants variant = WhichFabricVariantAmIOn.identifyVariantFromManifest(attributes, normalizedMcVersion);
                if (attributes.containsKey("Fabric-Intermediary")) {
                    // An explicit Fabric-Intermediary attribute overrides detection and must match
                    // an enum constant name exactly; any other value throws, which the catch below
                    // logs and treats as skipping the mod.
                    variant = FabricVariants.valueOf((String) attributes.get("Fabric-Intermediary"));
                }
                // The fallback config is consulted only when neither detection nor the explicit
                // attribute produced a variant.
                if (variant.equals(FabricVariants.UNKNOWN)) {
                    // See if we have an entry
                    Optional<FabricVariants> fallback = ModIntermediaryVariantFallbackConfig.get(wrapped.getId());
                    if (fallback.isPresent()) {
                        variant = fallback.get();
                    }
                }
                if (DEBUG_LOG) {
                    log.info("Identified {} as {}", wrapped.getId(), variant);
                }
                // A mod still UNKNOWN after the fallback is queued under UNKNOWN whenever the
                // loader's own variant is known.
                if (!Objects.equals(currentVariant, variant)) {
                    MODS_TO_REMAP.computeIfAbsent(variant, unused -> new ArrayList<>()).add(wrapped);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to check {} for need of remapping, skipping", wrapped.getId(), e);
        }
    }

    private static void doRemap() {
        // With nothing queued, the remapping API is never initialized.
        if (MODS_TO_REMAP.isEmpty()) {
            if (DEBUG_LOG) {
                log.info("No mods need remapping, skipping Flap setup");
            }
            return;
        }

        // Init
        try {
            ModRemappingAPIImpl.init();

            // Collect and iterate remappers
            FabricModRemapper remapper = new FabricModRemapper();

            Map<String, List<ModRemapper>> v2Remappers = new HashMap<>();
            // The queue is seeded with a single FabricModRemapper under its own context id.
            v2Remappers.computeIfAbsent(remapper.getContextId(), unused -> new ArrayList<>()).add(remapper);
            List<String> v2Keys = new ArrayList<>(v2Remappers.keySet());
            // Breadth-first over context ids: with seed key X, if X's discovery returns remappers
            // for contexts Y and Z, those keys are appended and handled in later passes, so
            // contexts registered at runtime are also run.
            while (!v2Keys.isEmpty()) {
                String contextKey = v2Keys.removeFirst();

                ModRemmaperV2Context context = new ModRemmaperV2Context(contextKey, v2Remappers.get(contextKey));
                CURRENT_CONTEXT = context;
                // init must run before discoverMods and afterRemap must run after it, so each
                // context is fully processed before the next key is taken.
                context.init();
                // If a remapper registers a new ModRemapper, it will be returned from discoverMods(); add the ids to the queue
                Map<String, List<ModRemapper>> newRemappers = context.discoverMods(false).stream().collect(Collectors.groupingBy(ModRemapper::getContextId));
                v2Keys.addAll(newRemappers.keySet());
                // New remappers are merged into the shared map so the final afterAllRemappings
                // pass reaches them too.
                newRemappers.forEach((k, v) -> v2Remappers.computeIfAbsent(k, k2 -> new ArrayList<>()).addAll(v));
                context.afterRemap();
            }

            // Runs once per remapper after every queued context has finished.
            v2Remappers.values().forEach(l -> l.forEach(ModRemapper::afterAllRemappings));
        } catch (Exception e) {
            // Any failure during setup is logged and swallowed, so loading continues with whatever
            // state was reached.
            log.error("Failed to set up Flap! Some mods may not work correctly.", e);
        }
    }

    static {
        MODID_BLACKLIST.add("minecraft");
        MODID_BLACKLIST.add("java");
        MODID_BLACKLIST.add("fabricloader");
        MODID_BLACKLIST.add("quilt_loader");
        MODID_BLACKLIST.add("mixinextras");
        MODID_BLACKLIST.add("mod-remapping-api");
        MODID_BLACKLIST.add("unnamed-cross-intermediary-remapper");
    }

    /**
     * Gives the remapping code one view of a Fabric candidate or a Quilt option, covering id, jar
     * path, metadata lookups, nested-jar stripping and a content hash.
     */
    public interface WrappedModCandidate {
        String getId();
        void setPath(Path path);
        Path getPath();
        boolean isGenerated();
        @Nullable String getAccessWidenerPath();
        @Nullable Path resolveInJar(String path);
        ModContainer toContainer();
        void stripJiJ(Path outJar) throws IOException;
        String getModHash();

        default boolean isBlacklisted() {
            return MODID_BLACKLIST.contains(getId());
        }
    }

    private static final class FabricWrappedModCandidate implements WrappedModCandidate {
        private final ModCandidateImpl impl;
        /**
         * Both fields are filled lazily on first use and reused afterwards.
         */
        private String modHash;
        private ModContainer container;

        private FabricWrappedModCandidate(ModCandidateImpl impl) {
            this.impl = impl;
        }

        @Override
        public String getId() {
            return impl.getId();
        }

        @Override
        public void setPath(Path path) {
            impl.setPaths(Collections.singletonList(path));

            // Clears the private requiresRemap flag so the candidate no longer reports needing a
            // remap once its path points at the replacement jar. Reflection failures are silently
            // ignored.
            if (impl.getRequiresRemap()) {
                // Clear 'requiresRemap' through reflection
                try {
                    Field f = impl.getClass().getDeclaredField("requiresRemap");
                    f.setAccessible(true);
                    f.set(impl, false);
                } catch (Exception ignored) {}
            }
        }

        @Override
        public Path getPath() {
            // Only the first path is used; setPath and the copy in transformModCandidatesFabric
            // both leave exactly one.
            return impl.getPaths().getFirst();
        }

        @Override
        public boolean isGenerated() {
            // True only when the custom value exists and is boolean true.
            return impl.getMetadata().containsCustomValue("fabric-loom:generated") && impl.getMetadata().getCustomValue("fabric-loom:generated").getAsBoolean();
        }

        @Override
        public @Nullable String getAccessWidenerPath() {
            return impl.getMetadata().getClassTweaker();
        }

        @Override
        public @Nullable Path resolveInJar(String path) {
            // Resolves through the cached container, so lookups see the candidate's current path
            // as of when the container was first built.
            return toContainer().findPath(path).orElse(null);
        }

        @Override
        public ModContainer toContainer() {
            if (container == null) {
                container = new ModContainerImpl(impl);
            }
            return container;
        }

        @Override
        public void stripJiJ(Path outJar) throws IOException {
            stripJiJFromFMJ(this, outJar);
        }

        /**
         * Reads fabric.mod.json from the candidate's own jar but writes the edited copy into
         * outJar. Each jars entry's file value is collected, the array is dropped, and the listed
         * files are then deleted from outJar. A listed file missing from outJar makes Files.delete
         * throw NoSuchFileException after the new json is already written.
         */
        public static void stripJiJFromFMJ(WrappedModCandidate c, Path outJar) throws IOException {
            // Throws NullPointerException if the jar has no fabric.mod.json.
            JsonObject fabricModJson = GSON.fromJson(Files.readString(Objects.requireNonNull(c.resolveInJar("fabric.mod.json"))), JsonObject.class);
            List<String> toRemove = new ArrayList<>();
            if (fabricModJson.has("jars")) {
                JsonArray jars = fabricModJson.get("jars").getAsJsonArray();
                for (JsonElement jar : jars) {
                    JsonObject jarObject = jar.getAsJsonObject();
                    toRemove.add(jarObject.get("file").getAsString());
                }
                fabricModJson.remove("jars");
            }
            try (FileSystem fs = FileSystems.newFileSystem(outJar)) {
                Path fmj = fs.getPath("/fabric.mod.json");
                Files.deleteIfExists(fmj);
                Files.write(fmj, fabricModJson.toString().getBytes());

                for (String subPath : toRemove) {
                    Files.delete(fs.getPath("/" + subPath));
                }
            }
        }

        @Override
        public String getModHash() {
            if (modHash == null) {
                // Hashes the current path, which may be the memory-file-system copy rather than
                // the original file; blacklisted ids get an empty hash without any read.
                modHash = isBlacklisted() ? "" : hashFile(getPath(), getId());
            }
            return modHash;
        }
    }

    private static class QuiltWrappedModOption implements WrappedModCandidate {
        private final InternalModOptionBase impl;
        private String modHash;

        private QuiltWrappedModOption(InternalModOptionBase impl) {
            this.impl = impl;
        }

        @Override
        public String getId() {
            return impl.id();
        }

        @Override
        public void setPath(Path path) {
            // Path access goes through QLoaderTransformer helpers instead of a public API on the
            // option.
            QLoaderTransformer.qModOption$setPath(impl, path);
        }

        @Override
        public Path getPath() {
            return QLoaderTransformer.qModOption$getPath(impl);
        }

        @Override
        public boolean isGenerated() {
            return impl.metadata().containsValue("fabric-loom:generated") && impl.metadata().value("fabric-loom:generated").asBoolean();
        }

        @Override
        public @Nullable String getAccessWidenerPath() {
            // Only the first declared access widener is reported; none yields null.
            return impl.metadata().accessWideners().stream().findFirst().orElse(null);
        }

        @Override
        public @Nullable Path resolveInJar(String path) {
            // Resolves against the option's resource root, and can return a path that does not
            // exist; callers check with Files.exists.
            return impl.resourceRoot().resolve(path);
        }

        private ModContainer container = null;
        @Override
        public ModContainer toContainer() {
            if (container == null) {
                container = QLoaderTransformer.ofQuilt(impl);
            }
            return container;
        }

        @Override
        public void stripJiJ(Path outJar) throws IOException {
            // The metadata format follows the plugin that loaded the option, and any other plugin
            // id falls through with outJar left unchanged.
            switch (impl.loader().pluginId()) {
                case "quilted_fabric_loader" -> FabricWrappedModCandidate.stripJiJFromFMJ(this, outJar);
                case "quilt_loader" -> {
                    JsonObject quiltModJson = GSON.fromJson(Files.readString(resolveInJar("quilt.mod.json")), JsonObject.class);
                    JsonObject quiltLoader = quiltModJson.getAsJsonObject("quilt_loader");
                    List<String> toRemove = new ArrayList<>();
                    if (quiltLoader.has("jars")) {
                        JsonArray jars = quiltLoader.get("jars").getAsJsonArray();
                        for (JsonElement jar : jars) {
                            // Quilt jars entries are plain path strings, unlike the objects with a
                            // file field that Fabric uses.
                            toRemove.add(jar.getAsString());
                        }
                        quiltLoader.remove("jars");
                    }
                    try (FileSystem fs = FileSystems.newFileSystem(outJar)) {
                        Path qmj = fs.getPath("/quilt.mod.json");
                        Files.deleteIfExists(qmj);
                        Files.write(qmj, quiltModJson.toString().getBytes());

                        for (String subPath : toRemove) {
                            Files.delete(fs.getPath("/" + subPath));
                        }
                    }
                }
            }
        }

        @Override
        public String getModHash() {
            if (modHash == null) {
                // Hashes from(), the source file, rather than getPath(), so a path replaced by
                // setPath does not change the hash.
                modHash = isBlacklisted() ? "" : hashFile(impl.from(), impl.id());
            }
            return modHash;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the whole file, read into memory at once.
     */
    private static String hashFile(Path f, String modId) {
        try {
            return Hashing.sha256().hashBytes(Files.readAllBytes(f)).toString();
        } catch (IOException e) {
            log.warn("Failed to compute hash for {}, caching may not work correctly!", modId);
            // A random UUID keeps the result non-null but unique on every call, so caches keyed on
            // it never match across runs.
            return UUID.randomUUID().toString();
        }
    }

    static {
        // Closes the memory file system when the JVM exits, if it is still open.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (MEM_FS != null) {
                if (MEM_FS.isOpen()) {
                    try {
                        MEM_FS.close();
                    } catch (IOException e) {
                        // ignored, the file system is left open
                    }
                }
            }
        }));
    }
}
