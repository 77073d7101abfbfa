/*
 * Stand-in for the bundled mod remapping API (not served): init finds the API's version the way a
 * mod finds its own, and logs it once.
 */
package net.melmetia.flap.lib.modremappingapi.impl;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

public final class ModRemappingAPIImpl {
    private static String version;

    public static void init() {
        if (version == null) {
            version = getVersion();
            LoggerFactory.getLogger("ModRemappingAPI").info("Mod remapping API {} initialized", version);
        }
    }

    private static String getVersion() {
        return FabricLoader.getInstance().getModContainer("mod-remapping-api").orElseThrow().getMetadata().getVersion().getFriendlyString();
    }
}
