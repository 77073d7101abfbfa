/*
 * Stand-in for the Fabric loader's metadata of a candidate (the host program, not served): read
 * from its fabric.mod.json.
 */
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class LoaderModMetadata implements ModMetadata {
    private final JsonObject json;

    public LoaderModMetadata(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    @Override
    public Version getVersion() {
        String version = json.get("version").getAsString();
        return () -> version;
    }

    public boolean containsCustomValue(String key) {
        return json.has("custom") && json.getAsJsonObject("custom").has(key);
    }

    /**
     * Reads booleans only, and an absent key throws here, where Fabric's loader gives null.
     */
    public CustomValue getCustomValue(String key) {
        return json.getAsJsonObject("custom").get(key)::getAsBoolean;
    }

    public String getClassTweaker() {
        return json.has("accessWidener") ? json.get("accessWidener").getAsString() : null;
    }
}
