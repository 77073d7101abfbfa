/*
 * Stand-in for a mod option of the Quilt loader (the host program, not served): a jar, from(),
 * with its quilt.mod.json (plugin quilt_loader) or its fabric.mod.json (plugin
 * quilted_fabric_loader), and resourceRoot(), the root of that jar opened as a file system.
 */
package org.quiltmc.loader.impl.plugin.base;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonObject;

import org.quiltmc.loader.api.Version;

public class InternalModOptionBase {
    private final String pluginId;
    private final JsonObject json;
    private final Path from;
    private final Path resourceRoot;

    public InternalModOptionBase(String pluginId, JsonObject json, Path from, Path resourceRoot) {
        this.pluginId = pluginId;
        this.json = json;
        this.from = from;
        this.resourceRoot = resourceRoot;
    }

    private boolean isQuilt() {
        return pluginId.equals("quilt_loader");
    }

    private JsonObject info() {
        return isQuilt() ? json.getAsJsonObject("quilt_loader") : json;
    }

    public String id() {
        return info().get("id").getAsString();
    }

    public Version version() {
        String version = info().get("version").getAsString();
        return () -> version;
    }

    public Path from() {
        return from;
    }

    public Path resourceRoot() {
        return resourceRoot;
    }

    public Plugin loader() {
        return new Plugin(pluginId);
    }

    public Metadata metadata() {
        return new Metadata();
    }

    public record Plugin(String pluginId) {
    }

    public interface LoaderValue {
        boolean asBoolean();
    }

    public final class Metadata {
        // A Quilt mod's values are the top-level keys of quilt.mod.json, a Fabric mod's its custom values.
        private JsonObject values() {
            return isQuilt() ? json : json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
        }

        public boolean containsValue(String key) {
            return values().has(key);
        }

        public LoaderValue value(String key) {
            return values().get(key)::getAsBoolean;
        }

        public Collection<String> accessWideners() {
            String key = isQuilt() ? "access_widener" : "accessWidener";
            return json.has(key) ? List.of(json.get(key).getAsString()) : List.of();
        }
    }
}
