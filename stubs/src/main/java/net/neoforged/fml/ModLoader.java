// Stand-in for the host's API (net.neoforged.fml.ModLoader): finds, constructs and sets up the mods on the class path.
package net.neoforged.fml;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.ModFile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mods of one physical side, once per process: reads each mods file, scans its classes'
 * annotations, constructs each {@code @Mod} class for the side with the parameters it declares,
 * registers the {@code @EventBusSubscriber} classes (each handler on the bus its event type belongs
 * to), reads the configs, installs the mods' English texts, then posts the setup events on each
 * mod's bus: {@link RegisterPayloadHandlersEvent}, then {@link FMLCommonSetupEvent}.
 */
public final class ModLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MOD = Type.getDescriptor(net.neoforged.fml.common.Mod.class);
    private static final String SUBSCRIBER = Type.getDescriptor(net.neoforged.fml.common.EventBusSubscriber.class);

    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static Dist loadedDist;

    /**
     * Loads the mods for the side (first call only; one side per process) and reads every
     * registered config from {@code <gameDir>/config} (every call).
     */
    public static synchronized List<ModContainer> load(Dist dist, Path gameDir) {
        if (loadedDist == null) {
            loadedDist = dist;
            construct(dist);
            loadConfigs(gameDir);
            installLanguage();
            postModBusEvent(new RegisterPayloadHandlersEvent());
            // Only these two setup events are posted. NeoForge also posts sided setup, inter-mod
            // message and load-complete events, which mods loaded here never receive.
            postModBusEvent(new FMLCommonSetupEvent());
        } else if (loadedDist != dist) {
            throw new IllegalStateException("Mods are already loaded for " + loadedDist + ", not " + dist);
        } else {
            loadConfigs(gameDir);
        }
        return List.copyOf(MODS.values());
    }

    /** The loaded mod with this id. */
    public static synchronized Optional<ModContainer> getModContainer(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    /** Posts a mod-bus event on every mod's bus, in load order. */
    public static synchronized <T extends Event & IModBusEvent> T postModBusEvent(T event) {
        MODS.values().forEach(mod -> mod.getEventBus().post(event));
        return event;
    }

    private static void loadConfigs(Path gameDir) {
        // Every config, whatever its type, is given this same folder, whereas the game keeps
        // server configs per world in its serverconfig folder.
        Path configDir = gameDir.resolve("config");
        MODS.values().forEach(mod -> mod.getConfigs().forEach(config -> config.load(configDir)));
    }

    private static void construct(Dist dist) {
        for (ModFile file : ModFile.findAll()) {
            for (String modId : file.modIds()) {
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                MODS.put(modId, new ModContainer(modId, bus));
            }
            List<Scanned> scanned = scan(file);
            for (Scanned entry : scanned) {
                if (entry.annotation().equals(MOD) && entry.dists().contains(dist)) {
                    constructMod(entry, dist);
                }
            }
            for (Scanned entry : scanned) {
                if (entry.annotation().equals(SUBSCRIBER) && entry.dists().contains(dist)) {
                    String modId = entry.modId().isEmpty() ? file.modIds().getFirst() : entry.modId();
                    registerSubscriber(entry.className(), container(modId));
                }
            }
            LOGGER.info("Loaded mods {} from {}", file.modIds(), file.source());
        }
    }

    private static ModContainer container(String modId) {
        ModContainer container = MODS.get(modId);
        if (container == null) {
            throw new IllegalStateException("No mod " + modId + " in any mods file");
        }
        return container;
    }

    private static void constructMod(Scanned entry, Dist dist) {
        ModContainer container = container(entry.modId());
        try {
            Class<?> modClass = Class.forName(entry.className(), true, ModLoader.class.getClassLoader());
            Constructor<?>[] constructors = modClass.getConstructors();
            if (constructors.length != 1) {
                throw new IllegalStateException(modClass + " must have exactly one public constructor");
            }
            Class<?>[] types = constructors[0].getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Only IEventBus, ModContainer and Dist are injected in this stub, while NeoForge
                // also lets a mod constructor ask for its FMLModContainer.
                if (types[i] == IEventBus.class) {
                    args[i] = container.getEventBus();
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = dist;
                } else {
                    throw new IllegalStateException(modClass + " asks for an unknown parameter " + types[i]);
                }
            }
            constructors[0].newInstance(args);
        } catch (InvocationTargetException e) {
            // The first mod that fails to construct stops all loading here, whereas NeoForge
            // gathers the loading issues of all mods and reports them together.
            throw new IllegalStateException("Mod " + entry.modId() + " failed to construct " + entry.className(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + entry.className(), e);
        }
    }

    /** Each static {@code @SubscribeEvent} method goes to the mod's bus for mod-bus events, else to the game bus. */
    private static void registerSubscriber(String className, ModContainer container) {
        try {
            Class<?> type = Class.forName(className, true, ModLoader.class.getClassLoader());
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalStateException(method + " must be static and take one event");
                }
                method.setAccessible(true);
                addListener(IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0])
                        ? container.getEventBus() : NeoForge.EVENT_BUS, method, subscribe);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register event subscriber " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, Method method, SubscribeEvent subscribe)
            throws IllegalAccessException {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        MethodHandle handle = MethodHandles.lookup().unreflect(method);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                handle.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Makes the mods' {@code assets/<namespace>/lang/en_us.json} texts what components show. */
    private static void installLanguage() {
        Map<String, String> texts = new HashMap<>();
        for (ModFile file : ModFile.findAll()) {
            Path assets = file.root().resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                // Only each mod's en_us.json is read, and a key found in two files keeps the text
                // read last. The game also loads its own texts and the player's chosen language.
                for (Path lang : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                    try (Reader reader = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
                            texts.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the language files of " + file.source(), e);
            }
        }
        Map<String, String> installed = Map.copyOf(texts);
        Component.setTranslator(installed::get);
    }

    /** A class carrying {@code @Mod} or {@code @EventBusSubscriber}: its mod id and sides. */
    private record Scanned(String className, String annotation, String modId, Set<Dist> dists) {
    }

    /** Reads the annotations of every class in the mod file without loading any class. */
    private static List<Scanned> scan(ModFile file) {
        List<Scanned> found = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(file.root())) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                new ClassReader(Files.readAllBytes(path)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String className;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                                      String[] interfaces) {
                        className = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) {
                            return null;
                        }
                        return new AnnotationValues(descriptor, values -> found.add(new Scanned(className, descriptor,
                                values.modId, values.dists)));
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + file.source(), e);
        }
        return found;
    }

    /** Collects the mod id and the sides of one annotation (@Mod: value, dist; @EventBusSubscriber: modid, value). */
    private static final class AnnotationValues extends AnnotationVisitor {
        private final boolean isMod;
        private final java.util.function.Consumer<AnnotationValues> done;
        private String modId = "";
        private Set<Dist> dists = EnumSet.allOf(Dist.class);

        AnnotationValues(String descriptor, java.util.function.Consumer<AnnotationValues> done) {
            super(Opcodes.ASM9);
            this.isMod = descriptor.equals(MOD);
            this.done = done;
        }

        @Override
        public void visit(String name, Object value) {
            if (name.equals(isMod ? "value" : "modid")) {
                modId = (String) value;
            }
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            if (!name.equals(isMod ? "dist" : "value")) {
                return null;
            }
            Set<Dist> listed = EnumSet.noneOf(Dist.class);
            dists = listed;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String ignored, String descriptor, String value) {
                    listed.add(Dist.valueOf(value));
                }
            };
        }

        @Override
        public void visitEnd() {
            done.accept(this);
        }
    }
}
