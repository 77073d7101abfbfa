/*
 * Stand-in for the bundled cross-intermediary remapper (not served). The seed, made without a
 * variant, registers on the current context one remapper for each variant that has mods to remap.
 * Each of those maps its mods from that variant's intermediary names to the loader's through the
 * official names, read from the tiny v2 files VARIANT.tiny (namespaces official, intermediary) in
 * the folder named by the system property crossremapper.mappings. It writes each mod to the
 * in-memory file system under its hash, then strips the nested jars and points the mod there.
 */
package net.melmetia.flap.lib.crossremapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.melmetia.flap.ModVariantRemapper;
import net.melmetia.flap.ModVariantRemapper.WrappedModCandidate;
import net.melmetia.flap.lib.asm.commons.Remapper;
import net.melmetia.flap.lib.asm.commons.SimpleRemapper;
import net.melmetia.flap.lib.modremappingapi.api.v2.ModRemapper;
import net.melmetia.flap.lib.modremappingapi.impl.context.ModRemapperContext;
import net.melmetia.flap.lib.wfvaio.FabricVariants;
import net.melmetia.flap.lib.wfvaio.WhichFabricVariantAmIOn;

public class FabricModRemapper implements ModRemapper {
    private final FabricVariants source;
    private final Map<Path, WrappedModCandidate> outputs = new LinkedHashMap<>();

    public FabricModRemapper() {
        this(null);
    }

    private FabricModRemapper(FabricVariants source) {
        this.source = source;
    }

    @Override
    public String getContextId() {
        return source == null ? "cross-intermediary" : "cross-intermediary:" + source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<Path, Path> getMods() {
        if (source == null) {
            ModRemapperContext<ModRemapper> context = (ModRemapperContext<ModRemapper>) ModVariantRemapper.CURRENT_CONTEXT;
            ModVariantRemapper.MODS_TO_REMAP.keySet().forEach(variant -> context.register(new FabricModRemapper(variant)));
            return Map.of();
        }
        FabricVariants target = WhichFabricVariantAmIOn.getVariant();
        if (!Files.exists(mappings(source)) || !Files.exists(mappings(target))) {
            ModVariantRemapper.log.warn("No mappings from {} to {}, leaving its mods as they are", source, target);
            return Map.of();
        }
        Map<Path, Path> mods = new LinkedHashMap<>();
        for (WrappedModCandidate mod : ModVariantRemapper.MODS_TO_REMAP.get(source)) {
            Path out = ModVariantRemapper.MEM_FS.getPath("/remapped-mods", mod.getModHash() + ".jar");
            outputs.put(out, mod);
            mods.put(mod.getPath(), out);
        }
        return mods;
    }

    @Override
    public Map<String, String> getMappings() throws IOException {
        Map<String, String> toSource = read(mappings(source));
        Map<String, String> toTarget = read(mappings(WhichFabricVariantAmIOn.getVariant()));
        Remapper sourceNames = new SimpleRemapper(toSource);
        Map<String, String> mappings = new HashMap<>();
        toSource.forEach((official, name) -> {
            String target = toTarget.get(official);
            if (target == null) {
                return;
            }
            int dot = official.indexOf('.');
            int paren = official.indexOf('(');
            mappings.put(dot < 0 ? name : sourceNames.mapType(official.substring(0, dot)) + "." + name
                    + (paren < 0 ? "" : sourceNames.mapMethodDesc(official.substring(paren))), target);
        });
        return mappings;
    }

    @Override
    public void afterRemap() {
        outputs.forEach((out, mod) -> {
            try {
                mod.stripJiJ(out);
                mod.setPath(out);
            } catch (Exception e) {
                ModVariantRemapper.log.warn("Failed to finish remapping {}", mod.getId(), e);
            }
        });
    }

    private static Path mappings(FabricVariants variant) {
        return Path.of(System.getProperty("crossremapper.mappings", "mappings"), variant + ".tiny");
    }

    /**
     * Official to intermediary names, keyed as ModRemapper.getMappings is, in official names.
     */
    private static Map<String, String> read(Path file) throws IOException {
        Map<String, String> names = new HashMap<>();
        String owner = null;
        for (String line : Files.readAllLines(file)) {
            String[] cols = line.split("\t");
            if (cols[0].equals("c")) {
                names.put(owner = cols[1], cols[2]);
            } else if (cols.length == 5 && cols[1].equals("m")) {
                names.put(owner + "." + cols[3] + cols[2], cols[4]);
            } else if (cols.length == 5 && cols[1].equals("f")) {
                names.put(owner + "." + cols[3], cols[4]);
            }
        }
        return names;
    }
}
