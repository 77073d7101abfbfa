/*
 * Hands out a new in-memory file system with unix-style paths, built by the bundled Jimfs library.
 */
package net.melmetia.flap;

import java.nio.file.FileSystem;

import net.melmetia.flap.lib.jimfs.Configuration;
import net.melmetia.flap.lib.jimfs.Jimfs;

public class FlapClassloadingFence {

    /**
     * Creates a new in-memory unix-style file system.
     */
    public static FileSystem getMemFs() {
        return Jimfs.newFileSystem("mod-variant-remapper", Configuration.unix());
    }
}
