// Stand-in for the host's API (net.neoforged.fml.config.ModConfig): written from the mod's calls, plain but working.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One config file of a mod: its type, its spec and the file name under config/. */
public class ModConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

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
    private final String fileName;

    /** The file name is {@code <modid>-<type>.toml}. */
    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the file {@code <configDir>/<fileName>} into the spec's values. A missing file is written
     * with every value, its comment, default and range. A value that is missing, of the wrong type or
     * out of range takes its default, and the file is then rewritten with the values in effect.
     */
    public void load(Path configDir) {
        Path file = configDir.resolve(fileName);
        try {
            if (!Files.exists(file)) {
                spec.getValues().forEach(value -> value.load(null));
                write(file);
                LOGGER.info("Created config file {} with default values", file);
                return;
            }
            Config toml;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            } catch (ParsingException e) {
                LOGGER.error("Config file {} is not valid TOML ({}); using default values", file, e.getMessage());
                spec.getValues().forEach(value -> value.load(null));
                return;
            }
            boolean corrected = false;
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                Object raw = toml.get(value.getPath());
                if (!value.load(raw)) {
                    corrected = true;
                    LOGGER.warn("Config {}: {} = {} is missing or not allowed; using the default {}", fileName,
                            value.getPath(), raw, value.getDefault());
                }
            }
            if (corrected) {
                write(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or write config file " + file, e);
        }
    }

    /** Writes every value with its comment lines, default and range, in definition order. */
    private void write(Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            value.getComment().forEach(line -> out.append('#').append(line).append('\n'));
            out.append("#Default: ").append(value.getDefault()).append('\n');
            if (value instanceof ModConfigSpec.RangedValue<?> range) {
                out.append("#Range: ").append(range.getMin()).append(" ~ ").append(range.getMax()).append('\n');
            }
            out.append(value.getPath()).append(" = ").append(value.get()).append("\n\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, out, StandardCharsets.UTF_8);
    }
}
