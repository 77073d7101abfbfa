/*
 * Stand-in for the Fabric loader's mod candidate (the host program, not served). A jar nested in
 * another mod has no path of its own: its bytes are kept, and copyToDir writes them out.
 */
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModCandidateImpl {
    private final LoaderModMetadata metadata;
    private final byte[] data;
    private final boolean builtin;
    private List<Path> paths;
    private boolean requiresRemap;

    public ModCandidateImpl(LoaderModMetadata metadata, List<Path> paths, byte[] data, boolean builtin) {
        this.metadata = metadata;
        this.paths = paths;
        this.data = data;
        this.builtin = builtin;
    }

    public String getId() {
        return metadata.getId();
    }

    public Version getVersion() {
        return metadata.getVersion();
    }

    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public boolean hasPath() {
        return paths != null;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    public boolean getRequiresRemap() {
        return requiresRemap;
    }

    /**
     * Writes the kept bytes to DIR/ID.jar, a temporary copy or not alike, and returns that file.
     */
    public Path copyToDir(Path dir, boolean temp) throws IOException {
        Files.createDirectories(dir);
        return Files.write(dir.resolve(getId() + ".jar"), data);
    }
}
