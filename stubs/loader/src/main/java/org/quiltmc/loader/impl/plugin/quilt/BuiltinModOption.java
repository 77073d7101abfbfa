/*
 * Stand-in for a builtin mod of the Quilt loader (the host program, not served): no jar.
 */
package org.quiltmc.loader.impl.plugin.quilt;

import com.google.gson.JsonObject;

import org.quiltmc.loader.impl.plugin.base.InternalModOptionBase;

public final class BuiltinModOption extends InternalModOptionBase {
    public BuiltinModOption(String id, String version) {
        super("builtin", info(id, version), null, null);
    }

    private static JsonObject info(String id, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", version);
        return json;
    }
}
