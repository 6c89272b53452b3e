// Stand-in for the host's API (net.minecraft.server.MinecraftServer): the server with its world folder, overworld, players, commands and tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server on one world folder: {@code level.dat} keeps the seed and the game time,
 * {@code chunks.dat} the block edits and block entities, {@code data/<name>.dat} the saved data.
 * {@link #start()} builds the command tree and posts the start events; each
 * {@link #tickServer()} runs queued tasks, ticks the overworld and posts the tick event;
 * {@link #runServer()} ticks twenty times a second until {@link #halt(boolean)}; {@link #stop()}
 * posts the stopping event and saves.
 */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = 50_000_000L;
    /** Behind by more than this, the loop skips the missed ticks instead of catching up. */
    private static final long MAX_BEHIND_NANOS = 2_000_000_000L;
    private static final int AUTOSAVE_INTERVAL_TICKS = 6000;

    private final Path worldPath;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile Thread loopThread;
    private boolean stopped;
    private int tickCount;
    /** When the next tick is due (System.nanoTime based); the tick loop waits for it. */
    private long nextTickTimeNanos = Util.getNanos();

    /** The overworld is made by the given factory once the server's own fields are set. */
    public MinecraftServer(Path worldPath, int viewDistance, Function<MinecraftServer, ServerLevel> overworldFactory) {
        this.worldPath = worldPath;
        this.playerList = new PlayerList(this, viewDistance);
        this.overworld = overworldFactory.apply(this);
        Path levelDat = worldPath.resolve("level.dat");
        if (Files.exists(levelDat)) {
            overworld.setGameTime(readLevelData(levelDat).getLong("Time"));
        }
        overworld.load();
    }

    /** Opens the world folder, creating it with the given seed when new; an existing world keeps its seed. */
    public MinecraftServer(Path worldPath, long seedIfNew, int viewDistance) {
        this(worldPath, viewDistance, server -> new ServerLevel(server, Level.OVERWORLD, worldSeed(worldPath, seedIfNew)));
    }

    /** The seed in {@code <world>/level.dat}; a new world's file is written with the given seed. */
    private static long worldSeed(Path worldPath, long seedIfNew) {
        Path levelDat = worldPath.resolve("level.dat");
        if (Files.exists(levelDat)) {
            long seed = readLevelData(levelDat).getLong("seed");
            LOGGER.info("Loading world {} (seed {})", worldPath.getFileName(), seed);
            return seed;
        }
        writeLevelData(worldPath, seedIfNew, 0L);
        LOGGER.info("Creating world {} (seed {})", worldPath.getFileName(), seedIfNew);
        return seedIfNew;
    }

    private static CompoundTag readLevelData(Path levelDat) {
        try {
            return NbtIo.readCompressed(levelDat).getCompound("Data");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + levelDat, e);
        }
    }

    private static void writeLevelData(Path worldPath, long seed, long gameTime) {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", String.valueOf(worldPath.getFileName()));
        data.putLong("seed", seed);
        data.putLong("Time", gameTime);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            Files.createDirectories(worldPath);
            NbtIo.writeCompressed(root, worldPath.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write world " + worldPath, e);
        }
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Builds the command tree and posts the start events (the blocking railway bootstrap runs in the second). */
    public void start() {
        long started = Util.getNanos();
        LOGGER.info("Preparing level \"{}\"", worldPath.getFileName());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Done ({}s)! Type commands here; \"stop\" saves and stops.",
                String.format("%.3f", (Util.getNanos() - started) / 1e9));
        nextTickTimeNanos = Util.getNanos();
    }

    /** One tick with no time limit. */
    public void tickServer() {
        tickServer(() -> true);
    }

    /** One tick: queued tasks, the overworld, the tick event; saves every 6000 ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runTasks();
        overworld.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % AUTOSAVE_INTERVAL_TICKS == 0) {
            LOGGER.info("Autosaving");
            save();
        }
    }

    /** Queues work for the server thread; it runs at the start of the next tick (or while the loop waits). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Ticks twenty times a second on the calling thread until halted, then stops the server. */
    public void runServer() {
        loopThread = Thread.currentThread();
        try {
            nextTickTimeNanos = Util.getNanos();
            while (running) {
                long behind = Util.getNanos() - nextTickTimeNanos;
                if (behind > MAX_BEHIND_NANOS) {
                    LOGGER.warn("Can't keep up! Is the server overloaded? Running {}ms or {} ticks behind",
                            behind / 1_000_000L, behind / TICK_NANOS);
                    nextTickTimeNanos = Util.getNanos();
                }
                nextTickTimeNanos += TICK_NANOS;
                tickServer(() -> Util.getNanos() < nextTickTimeNanos);
                while (running && Util.getNanos() < nextTickTimeNanos) {
                    Runnable task = tasks.poll();
                    if (task != null) {
                        task.run();
                    } else {
                        LockSupport.parkNanos(Math.min(1_000_000L, nextTickTimeNanos - Util.getNanos()));
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            LOGGER.error("Encountered an unexpected exception", e);
            throw e;
        } finally {
            stop();
        }
    }

    /** Ends the tick loop after the current tick; with {@code waitForShutdown}, waits until it has stopped. */
    public void halt(boolean waitForShutdown) {
        running = false;
        Thread thread = loopThread;
        if (waitForShutdown && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Posts the stopping event, then saves the world. Runs once. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        LOGGER.info("Saving worlds");
        save();
        LOGGER.info("Stopped");
    }

    /** Writes the overworld's dirty saved data, its chunks' edits and level.dat (seed and game time). */
    public void save() {
        overworld.getDataStorage().save();
        overworld.save();
        writeLevelData(worldPath, overworld.getSeed(), overworld.getGameTime());
    }

    /** The console: permission level 4, placed at the overworld spawn; replies are printed. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
