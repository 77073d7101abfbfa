/*
 * Stand-in for the Fabric loader's version type (the host program, not served).
 */
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
