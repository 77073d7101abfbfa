/*
 * Hooks the Quilt loader: QuiltLoaderImpl.dumpModList first hands every mod option to
 * ModVariantRemapper.transformModCandidatesQuilt. It also makes an option's jar settable: it adds
 * the field flap$path to InternalModOptionBase and lets resourceRoot change, for the helpers below.
 */
package net.melmetia.flap.transformers;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.melmetia.flap.lib.asm.ClassVisitor;
import net.melmetia.flap.lib.asm.FieldVisitor;
import net.melmetia.flap.lib.asm.Opcodes;

import org.quiltmc.loader.impl.fabric.util.version.Quilt2FabricVersion;
import org.quiltmc.loader.impl.plugin.base.InternalModOptionBase;

public class QLoaderTransformer implements ClassFileTransformer {
    private static final String OPTION = "org/quiltmc/loader/impl/plugin/base/InternalModOptionBase";

    private final int api;

    public QLoaderTransformer(int api) {
        this.api = api;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] bytes) {
        if ("org/quiltmc/loader/impl/QuiltLoaderImpl".equals(className)) {
            return FLoaderTransformer.callFirst(api, bytes, "dumpModList", "transformModCandidatesQuilt");
        }
        if (!OPTION.equals(className)) {
            return null;
        }
        return FLoaderTransformer.rewrite(bytes, writer -> new ClassVisitor(api, writer) {
            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                return super.visitField(name.equals("resourceRoot") ? access & ~Opcodes.ACC_FINAL : access, name, descriptor, signature, value);
            }

            @Override
            public void visitEnd() {
                super.visitField(Opcodes.ACC_PRIVATE, "flap$path", "Ljava/nio/file/Path;", null, null).visitEnd();
                super.visitEnd();
            }
        });
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = InternalModOptionBase.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The option's jar: its source file until one is set.
     */
    public static Path qModOption$getPath(InternalModOptionBase option) {
        try {
            Path path = (Path) field("flap$path").get(option);
            return path != null ? path : option.from();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The Quilt mod option was not transformed", e);
        }
    }

    /**
     * Sets the option's jar and points its resource root into that jar.
     */
    public static void qModOption$setPath(InternalModOptionBase option, Path path) {
        try {
            field("flap$path").set(option, path);
            field("resourceRoot").set(option, FileSystems.newFileSystem(path).getPath("/"));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Failed to set the jar of " + option.id(), e);
        }
    }

    /**
     * A Fabric mod container over the option, resolving in its resource root.
     */
    public static ModContainer ofQuilt(InternalModOptionBase option) {
        return new ModContainer() {
            @Override
            public ModMetadata getMetadata() {
                return () -> Quilt2FabricVersion.toFabric(option.version());
            }

            @Override
            public Optional<Path> findPath(String file) {
                return Optional.of(option.resourceRoot().resolve(file)).filter(Files::exists);
            }
        };
    }
}
