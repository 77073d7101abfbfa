/*
 * Joins the bundled mod remapping API to Flap: the API looks its version up as a mod's, in
 * ModRemappingAPIImpl.getVersion, but it is bundled, not a mod, so that lookup is made to return
 * BuildData.MOD_REMAPPING_API_VERSION.
 */
package net.melmetia.flap.transformers;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import net.melmetia.flap.BuildData;
import net.melmetia.flap.lib.asm.ClassVisitor;
import net.melmetia.flap.lib.asm.MethodVisitor;
import net.melmetia.flap.lib.asm.Opcodes;

public class MRAPITransformer implements ClassFileTransformer {
    private final int api;

    public MRAPITransformer(int api) {
        this.api = api;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] bytes) {
        if (!"net/melmetia/flap/lib/modremappingapi/impl/ModRemappingAPIImpl".equals(className)) {
            return null;
        }
        return FLoaderTransformer.rewrite(bytes, writer -> new ClassVisitor(api, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!name.equals("getVersion")) {
                    return mv;
                }
                // The new body; returning no visitor drops the old one.
                mv.visitCode();
                mv.visitLdcInsn(BuildData.MOD_REMAPPING_API_VERSION);
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                return null;
            }
        });
    }
}
