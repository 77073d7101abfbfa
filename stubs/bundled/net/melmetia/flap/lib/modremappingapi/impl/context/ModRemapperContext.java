/*
 * Stand-in for the bundled mod remapping API (not served): where remappers register more remappers.
 */
package net.melmetia.flap.lib.modremappingapi.impl.context;

public interface ModRemapperContext<T> {
    void register(T remapper);
}
