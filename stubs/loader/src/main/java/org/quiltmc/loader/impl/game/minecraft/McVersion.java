/*
 * Stand-in for the Quilt loader's Minecraft version (the host program, not served): it builds as
 * the Fabric one does.
 */
package org.quiltmc.loader.impl.game.minecraft;

public final class McVersion {
    public static class Builder extends net.fabricmc.loader.impl.game.minecraft.McVersion.Builder {
    }
}
