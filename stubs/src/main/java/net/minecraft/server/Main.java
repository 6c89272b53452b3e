// Stand-in for the host's API (net.minecraft.server.Main): the dedicated server start.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a dedicated server in the current folder: reads {@code server.properties} (written with
 * defaults when missing: {@code level-name}, {@code level-seed}, {@code view-distance}), loads the
 * mods (their config/ is here), opens or creates the world folder, starts the server and ticks it.
 * Each line on standard input runs as a console command; {@code stop} saves and exits.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        Thread.currentThread().setName("Server thread");
        Path gameDir = Path.of("").toAbsolutePath();
        Properties properties = readProperties(gameDir.resolve("server.properties"));
        String levelName = properties.getProperty("level-name", "world");
        long seed = parseSeed(properties.getProperty("level-seed", ""));
        int viewDistance = Integer.parseInt(properties.getProperty("view-distance", "10").trim());

        LOGGER.info("Starting dedicated server in {}", gameDir);
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir.resolve(levelName), seed, viewDistance);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.halt(true), "Server Shutdown Thread"));
        server.start();
        readConsole(server);
        server.runServer();
    }

    /** An empty seed is random, a number is used as it is, other text by its hash. */
    private static long parseSeed(String text) {
        String seed = text.trim();
        if (seed.isEmpty()) {
            return new Random().nextLong();
        }
        try {
            return Long.parseLong(seed);
        } catch (NumberFormatException e) {
            return seed.hashCode();
        }
    }

    private static Properties readProperties(Path file) {
        Properties properties = new Properties();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            } else {
                properties.setProperty("level-name", "world");
                properties.setProperty("level-seed", "");
                properties.setProperty("view-distance", "10");
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Minecraft server properties");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        return properties;
    }

    /** Standard input, read on its own thread; each line runs on the server thread as the console. */
    private static void readConsole(MinecraftServer server) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.strip();
                    if (!command.isEmpty()) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Exception handling console input", e);
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
    }
}
