package fun.lzy1.c1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts the mod in a test the way the host does: its settings file first, then the loader. */
public final class TestHost {
    private TestHost() {
    }

    /** Writes the given lines as the mod's settings file (the rest take their defaults) and loads the mods for the side. */
    public static void loadMods(Dist dist, Path gameDir, String settings) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/automaticrailwaygeneration-common.toml"), settings);
        ModLoader.load(dist, gameDir);
    }
}
