/*
 * Java agent entry point: premain registers three class-file transformers, all built for the ASM9
 * API level, with the JVM's instrumentation.
 */
package net.melmetia.flap;

import java.lang.instrument.Instrumentation;

import net.melmetia.flap.lib.asm.Opcodes;
import net.melmetia.flap.transformers.FLoaderTransformer;
import net.melmetia.flap.transformers.MRAPITransformer;
import net.melmetia.flap.transformers.QLoaderTransformer;

public class LaunchAgent {
    private static final int ASM_VERSION = Opcodes.ASM9;

    public static void premain(String args, Instrumentation inst) {
        // The JVM calls transformers in the order they are added.
        inst.addTransformer(new MRAPITransformer(ASM_VERSION));
        inst.addTransformer(new FLoaderTransformer(ASM_VERSION));
        inst.addTransformer(new QLoaderTransformer(ASM_VERSION));
    }
}
