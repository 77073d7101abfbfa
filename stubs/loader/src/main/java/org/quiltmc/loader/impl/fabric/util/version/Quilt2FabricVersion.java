/*
 * Stand-in for the Quilt loader's version converter (the host program, not served).
 */
package org.quiltmc.loader.impl.fabric.util.version;

import org.quiltmc.loader.api.Version;

public final class Quilt2FabricVersion {
    public static net.fabricmc.loader.api.Version toFabric(Version version) {
        return version::raw;
    }
}
