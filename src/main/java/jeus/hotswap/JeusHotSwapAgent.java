/*
 * Registers one retransform-capable transformer when the agent loads and keeps the
 * Instrumentation. retransformClass marks its target in a shared volatile field before asking the
 * JVM to retransform, and the transformer answers only for that class, reading its bytes anew from
 * the class loader.
 */
package jeus.hotswap;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/** The Java agent (bin/startServer) that swaps changed classes in the JVM: a retransformed class gets its class file's current bytes. */
public class JeusHotSwapAgent {
    private static volatile Instrumentation instrumentation;
    private static volatile Class<?> retransforming;

    public static void premain(String args, Instrumentation inst) {
        agentmain(args, inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // Loading and any other class's retransform pass unchanged, since returning null
                // means no change.
                if (classBeingRedefined == null || classBeingRedefined != retransforming) {
                    return null;
                }
                // The class file is read from its loader by internal name, e.g. a/b/C.class; any
                // failure to read returns null and keeps the current bytes.
                try (InputStream in = loader.getResourceAsStream(className + ".class")) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    return null;
                }
            }
        }, true);
        instrumentation = inst;
    }

    /** null when the JVM runs without the agent. */
    public static Instrumentation getJvmInstrumentation() {
        return instrumentation;
    }

    /**
     * Synchronized so only one class is marked at a time; the finally clears the mark even when
     * retransforming fails.
     */
    public static synchronized void retransformClass(Class<?> clazz) throws Exception {
        retransforming = clazz;
        try {
            instrumentation.retransformClasses(clazz);
        } finally {
            retransforming = null;
        }
    }

    public static void redefineClass(ClassDefinition definition) throws Exception {
        instrumentation.redefineClasses(definition);
    }
}
