// Stand-in for the host's API (net.neoforged.fml.config.ModConfig): written from the mod's calls, plain but working.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/** One config file of a mod: its type, its spec and the file name under config/. */
public class ModConfig {

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        /** The lowercase name used in the file name, e.g. "common". */
        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    /** The file name is {@code <modid>-<type>.toml}. */
    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }
}
