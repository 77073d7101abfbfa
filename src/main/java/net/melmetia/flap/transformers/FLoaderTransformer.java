/*
 * Hooks the Fabric loader: FabricLoaderImpl.dumpModList, which gets every mod candidate before
 * the loader uses them, first hands that list to ModVariantRemapper.transformModCandidatesFabric.
 */
package net.melmetia.flap.transformers;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.function.UnaryOperator;

import net.melmetia.flap.lib.asm.ClassReader;
import net.melmetia.flap.lib.asm.ClassVisitor;
import net.melmetia.flap.lib.asm.ClassWriter;
import net.melmetia.flap.lib.asm.MethodVisitor;
import net.melmetia.flap.lib.asm.Opcodes;

public class FLoaderTransformer implements ClassFileTransformer {
    private final int api;

    public FLoaderTransformer(int api) {
        this.api = api;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] bytes) {
        if (!"net/fabricmc/loader/impl/FabricLoaderImpl".equals(className)) {
            return null;
        }
        return callFirst(api, bytes, "dumpModList", "transformModCandidatesFabric");
    }

    /**
     * Makes the static method named hook first pass its list argument to the ModVariantRemapper
     * method named target.
     */
    static byte[] callFirst(int api, byte[] bytes, String hook, String target) {
        return rewrite(bytes, writer -> new ClassVisitor(api, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!name.equals(hook)) {
                    return mv;
                }
                return new MethodVisitor(api, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        visitVarInsn(Opcodes.ALOAD, 0);
                        visitMethodInsn(Opcodes.INVOKESTATIC, "net/melmetia/flap/ModVariantRemapper", target, "(Ljava/util/List;)V", false);
                    }
                };
            }
        });
    }

    /**
     * Runs the class through the visitor that wrap puts in front of a writer.
     */
    static byte[] rewrite(byte[] bytes, UnaryOperator<ClassVisitor> wrap) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(wrap.apply(writer), 0);
        return writer.toByteArray();
    }
}
