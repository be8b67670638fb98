// Stand-in for the Fabric loader's launcher: plain, not a rebuild. A Java agent
// (-javaagent:villageraimod-1.0.0-agent.jar[=client]) that boots Mixin with the mod's configs
// and lets Mixin transform every class as it loads.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.api.EnvType;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandinLoaderAgent {
    private StandinLoaderAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        StandinLoader.INSTANCE.setEnvironmentType("client".equalsIgnoreCase(args) ? EnvType.CLIENT : EnvType.SERVER);
        MixinBootstrap.init();
        StandinLoader.INSTANCE.mixinConfigs().forEach(Mixins::addConfiguration);
        // Mixin moves through its phases only when told to; DEFAULT is where game classes load.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandinMixinService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || !isGameOrModClass(name)) {
                    return null;
                }
                String className = name.replace('/', '.');
                return transformer.transformClassBytes(className, className, bytes);
            }
        });
    }

    /** Mixin's own classes and the libraries it uses are never transformed. */
    private static boolean isGameOrModClass(String name) {
        return !(name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                || name.startsWith("com/google/") || name.startsWith("org/slf4j/")
                || name.startsWith("net/fabricmc/loader/"));
    }
}
