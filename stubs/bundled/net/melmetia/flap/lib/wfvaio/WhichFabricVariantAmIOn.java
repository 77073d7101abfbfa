/*
 * Stand-in for the bundled variant detector (not served). The loader's variant is the system
 * property wfvaio.variant (OFFICIAL when unset); a mod's comes from the build tool that its
 * manifest's Build-Tool attribute names.
 */
package net.melmetia.flap.lib.wfvaio;

import java.util.Map;

public final class WhichFabricVariantAmIOn {
    private static final Map<String, FabricVariants> BUILD_TOOLS = Map.of(
            "fabric-loom", FabricVariants.OFFICIAL,
            "legacy-looming", FabricVariants.LEGACY_FABRIC_V2,
            "babric-loom", FabricVariants.BABRIC,
            "ploceus", FabricVariants.ORNITHE_V2);

    public static FabricVariants getVariant() {
        return FabricVariants.valueOf(System.getProperty("wfvaio.variant", "OFFICIAL"));
    }

    /**
     * UNKNOWN when the build tool is missing or not in the table; this table does not depend on
     * the Minecraft version.
     */
    public static FabricVariants identifyVariantFromManifest(Map<String, Object> attributes, String mcVersion) {
        return BUILD_TOOLS.getOrDefault(String.valueOf(attributes.get("Build-Tool")), FabricVariants.UNKNOWN);
    }
}
