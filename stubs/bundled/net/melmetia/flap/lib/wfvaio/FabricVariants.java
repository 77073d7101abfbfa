/*
 * Stand-in for the bundled variant detector (not served): the Fabric intermediary variants.
 */
package net.melmetia.flap.lib.wfvaio;

public enum FabricVariants {
    OFFICIAL,
    LEGACY_FABRIC_V1,
    LEGACY_FABRIC_V2,
    BABRIC,
    BABRIC_NEW_FORMAT,
    ORNITHE_V1,
    ORNITHE_V2,
    UNKNOWN
}
