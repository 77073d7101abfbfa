/*
 * Stand-in for the bundled mod remapping API (not served). A context runs its remappers: init
 * asks each for its jars, discoverMods writes each jar remapped with ASM (class, field and method
 * names; other entries copied) and returns the remappers registered on the context meanwhile,
 * afterRemap runs their after-remap actions.
 */
package net.melmetia.flap.lib.modremappingapi.impl.context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.melmetia.flap.lib.asm.ClassReader;
import net.melmetia.flap.lib.asm.ClassWriter;
import net.melmetia.flap.lib.asm.commons.ClassRemapper;
import net.melmetia.flap.lib.asm.commons.Remapper;
import net.melmetia.flap.lib.asm.commons.SimpleRemapper;
import net.melmetia.flap.lib.modremappingapi.api.v2.ModRemapper;

public class ModRemmaperV2Context implements ModRemapperContext<ModRemapper> {
    private final String contextId;
    private final List<ModRemapper> remappers;
    private final Map<ModRemapper, Map<Path, Path>> mods = new LinkedHashMap<>();
    private final List<ModRemapper> registered = new ArrayList<>();

    public ModRemmaperV2Context(String contextId, List<ModRemapper> remappers) {
        this.contextId = contextId;
        this.remappers = remappers;
    }

    @Override
    public void register(ModRemapper remapper) {
        registered.add(remapper);
    }

    public void init() {
        remappers.forEach(r -> mods.put(r, r.getMods()));
    }

    /**
     * @param remapClassEdits whether class tweakers are remapped too; this stand-in has none.
     */
    public List<ModRemapper> discoverMods(boolean remapClassEdits) throws IOException {
        for (Map.Entry<ModRemapper, Map<Path, Path>> e : mods.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            Remapper remapper = new SimpleRemapper(e.getKey().getMappings());
            for (Map.Entry<Path, Path> jar : e.getValue().entrySet()) {
                remapJar(jar.getKey(), jar.getValue(), remapper);
            }
        }
        return registered;
    }

    public void afterRemap() {
        remappers.forEach(ModRemapper::afterRemap);
    }

    private static void remapJar(Path in, Path out, Remapper remapper) throws IOException {
        Files.createDirectories(out.getParent());
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                String name = entry.getName();
                byte[] bytes = zin.readAllBytes();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    name = remapper.mapType(reader.getClassName()) + ".class";
                    bytes = writer.toByteArray();
                }
                zout.putNextEntry(new ZipEntry(name));
                zout.write(bytes);
            }
        }
    }
}
