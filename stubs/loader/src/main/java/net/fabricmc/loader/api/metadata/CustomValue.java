/*
 * Stand-in for a custom value of fabric.mod.json (the host program, not served).
 */
package net.fabricmc.loader.api.metadata;

public interface CustomValue {
    boolean getAsBoolean();
}
