/*
 * Stand-in for the Quilt loader (the host program, not served). Its main takes the same arguments
 * as the Fabric stand-in's, reads each DIR/mods/*.jar holding a quilt.mod.json or a
 * fabric.mod.json, and each jar these list under "jars", as options, adds builtin minecraft and
 * java, and hands the whole list to dumpModList, the method Flap hooks, which prints the same
 * lines, each from the option's resource root.
 */
package org.quiltmc.loader.impl;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.quiltmc.loader.impl.plugin.base.InternalModOptionBase;
import org.quiltmc.loader.impl.plugin.quilt.BuiltinModOption;

public final class QuiltLoaderImpl {
    public static void main(String[] args) throws IOException {
        List<InternalModOptionBase> options = new ArrayList<>();
        for (Path jar : FabricLoaderImpl.modJars(args)) {
            read(jar, options);
        }
        options.add(new BuiltinModOption("minecraft", FabricLoaderImpl.arg(args, "--version")));
        options.add(new BuiltinModOption("java", System.getProperty("java.specification.version")));
        dumpModList(options);
    }

    // The jar's file system stays open while it is a mod: the option's resource root lies in it.
    private static void read(Path jar, List<InternalModOptionBase> out) throws IOException {
        FileSystem fs = FileSystems.newFileSystem(jar);
        Path root = fs.getPath("/");
        boolean quilt = Files.exists(root.resolve("quilt.mod.json"));
        if (!quilt && !Files.exists(root.resolve("fabric.mod.json"))) {
            fs.close();
            return;
        }
        JsonObject json = FabricLoaderImpl.json(root.resolve(quilt ? "quilt.mod.json" : "fabric.mod.json"));
        out.add(new InternalModOptionBase(quilt ? "quilt_loader" : "quilted_fabric_loader", json, jar, root));
        JsonObject info = json.getAsJsonObject("quilt_loader");
        List<String> nested = !quilt ? FabricLoaderImpl.nestedJars(json)
                : info.has("jars") ? info.getAsJsonArray("jars").asList().stream().map(JsonElement::getAsString).toList() : List.of();
        for (String file : nested) {
            read(root.resolve(file), out);
        }
    }

    private static void dumpModList(List<InternalModOptionBase> options) throws IOException {
        for (InternalModOptionBase option : options) {
            FabricLoaderImpl.print(option.id(), option.version().raw(), option.resourceRoot());
        }
    }
}
