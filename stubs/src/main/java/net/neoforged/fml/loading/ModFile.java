// Stand-in for the host's API (the loader's mod file discovery): mods found by META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One mod file: where its classes come from ({@code source}: a directory or a jar), the root its
 * entries are read under, the mod ids and the mixin configs its mods file declares.
 */
public record ModFile(Path source, Path root, List<String> modIds, List<String> mixinConfigs) {

    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private static List<ModFile> found;

    /** Every mod file on the system class path, in class path order (read once per process). */
    public static synchronized List<ModFile> findAll() {
        if (found == null) {
            List<ModFile> files = new ArrayList<>();
            try {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
                    files.add(read(url));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list " + MODS_TOML, e);
            }
            found = List.copyOf(files);
        }
        return found;
    }

    private static ModFile read(URL url) throws IOException {
        Path source;
        Path root;
        try {
            if ("jar".equals(url.getProtocol())) {
                source = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                root = FileSystems.newFileSystem(source).getPath("/");
            } else {
                root = Path.of(url.toURI()).getParent().getParent();
                source = root;
            }
        } catch (URISyntaxException e) {
            throw new IOException("Bad location " + url, e);
        }
        Config toml;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        List<String> modIds = new ArrayList<>();
        for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
            modIds.add(mod.get("modId"));
        }
        List<String> mixins = new ArrayList<>();
        for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
            mixins.add(mixin.get("config"));
        }
        return new ModFile(source, root, List.copyOf(modIds), List.copyOf(mixins));
    }
}
