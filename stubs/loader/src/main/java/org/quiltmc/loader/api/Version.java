/*
 * Stand-in for the Quilt loader's version type (the host program, not served).
 */
package org.quiltmc.loader.api;

public interface Version {
    String raw();
}
