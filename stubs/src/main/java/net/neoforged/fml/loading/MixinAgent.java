// Stand-in for the host's API (the loader's mixin bootstrap): applies the mods' mixin configs with the real Mixin library, as a Java agent.
package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * {@code -javaagent:<host jar>[=client]}: boots the Mixin library on this host, adds the mixin
 * configs that the mods files name ({@code [[mixins]] config = ...}) and passes every game class
 * and every mod class through the mixin transformer as it is loaded. The argument {@code client}
 * selects the client side, so the configs' "client" lists apply too.
 */
public final class MixinAgent {

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        boolean client = args != null && args.trim().equalsIgnoreCase("client");
        // The event bus logs through log4j's API; its own simple logger keeps it quiet without log4j-core.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        System.setProperty("mixin.service", MixinHostService.class.getName());
        MixinBootstrap.init();
        Set<Path> modSources = new HashSet<>();
        for (ModFile file : ModFile.findAll()) {
            modSources.add(file.source().toAbsolutePath());
            file.mixinConfigs().forEach(Mixins::addConfiguration);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        IMixinTransformer transformer = ((MixinHostService) MixinService.getService()).transformer();
        instrumentation.addTransformer(new Transformer(transformer, modSources));
    }

    /** Hands the game's classes and the mods' classes to the mixin transformer, nothing else. */
    private record Transformer(IMixinTransformer mixins, Set<Path> modSources) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain,
                                byte[] bytes) {
            if (internalName == null || !(isGameClass(internalName) || isModClass(domain))) {
                return null;
            }
            String name = internalName.replace('/', '.');
            try {
                byte[] transformed = mixins.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                System.err.println("Mixin failed to transform " + name);
                t.printStackTrace();
                return null;
            }
        }

        private static boolean isGameClass(String internalName) {
            return internalName.startsWith("net/minecraft/") || internalName.startsWith("com/mojang/");
        }

        private boolean isModClass(ProtectionDomain domain) {
            CodeSource codeSource = domain == null ? null : domain.getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return false;
            }
            try {
                return modSources.contains(Path.of(codeSource.getLocation().toURI()).toAbsolutePath());
            } catch (URISyntaxException | IllegalArgumentException e) {
                return false;
            }
        }
    }
}
