/*
 * Stand-in for the Fabric loader's mod container (the host program, not served).
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /**
     * The file at the given path in the mod's jar, if it exists.
     */
    Optional<Path> findPath(String file);
}
