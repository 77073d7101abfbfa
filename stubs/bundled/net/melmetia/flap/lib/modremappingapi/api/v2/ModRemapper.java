/*
 * Stand-in for the bundled mod remapping API (not served): a remapper, run in the context that its
 * id names.
 */
package net.melmetia.flap.lib.modremappingapi.api.v2;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface ModRemapper {
    String getContextId();

    /**
     * The jars to remap, each to the jar to write.
     */
    default Map<Path, Path> getMods() {
        return Map.of();
    }

    /**
     * Old to new names: "class", "class.method" + descriptor and "class.field", in old names.
     */
    default Map<String, String> getMappings() throws IOException {
        return Map.of();
    }

    /**
     * Runs once this remapper's jars are written.
     */
    default void afterRemap() {
    }

    default void afterAllRemappings() {
    }
}
