/*
 * Stand-in for the Fabric loader's mod container (the host program, not served): it opens the
 * candidate's jar as it is when the container is made.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;

public final class ModContainerImpl implements ModContainer {
    private final ModCandidateImpl candidate;
    private final Path root;

    public ModContainerImpl(ModCandidateImpl candidate) {
        this.candidate = candidate;
        try {
            root = FileSystems.newFileSystem(candidate.getPaths().getFirst()).getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ModMetadata getMetadata() {
        return candidate.getMetadata();
    }

    @Override
    public Optional<Path> findPath(String file) {
        return Optional.of(root.resolve(file)).filter(Files::exists);
    }
}
