// Stand-in for the host's API (net.minecraft.client.main.Main): the client start with an integrated server.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts the client in the current folder (its config/ lives there): loads the mods for the client,
 * starts an integrated server on the world folder while the loading screen is shown, then joins it
 * with one operator player at spawn. Standard input lines then stand for what a player does:
 *
 * <pre>
 * key NAME                 press a key by its GLFW name (M, ESCAPE, ...)
 * click X Y [BUTTON]       press a mouse button (0 left, 1 right) at a GUI position
 * drag X Y [BUTTON]        move the mouse there with the button held
 * release X Y [BUTTON]     let the button go there
 * scroll X Y AMOUNT        turn the wheel there (positive: up)
 * tick [N]                 run N game ticks (server, then client), default 1
 * tp X Y Z                 teleport the player
 * /COMMAND ARGS            run a chat command as the player (an operator)
 * screenshot FILE.png      save the current screen (also works while the world loads)
 * logout / login           leave the world / join it again
 * quit                     leave, stop and save the server, exit (end of input does the same)
 * </pre>
 *
 * With {@code --loading-frames DIR} the loading screen is drawn every 100 ms while the world starts
 * and each frame that differs from the one before is saved as DIR/loading-NNN.png.
 *
 * The game only moves on "tick": the server thread then runs one server tick and the client one
 * client tick, so payloads sent on one tick are handled on the next.
 */
public final class Main {

    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static final String PLAYER_NAME = "Player";

    private final Minecraft minecraft = new Minecraft(GUI_WIDTH, GUI_HEIGHT);
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private MinecraftServer server;
    private Future<?> serverStart;
    private boolean startHandled;
    private ServerPlayer serverPlayer;
    private Path loadingFrames;
    private int[] lastFrame;
    private int savedFrames;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path world = Path.of("world");
        long seed = 0L;
        int viewDistance = 8;
        Path loadingFrames = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[i + 1]);
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--view-distance" -> viewDistance = Integer.parseInt(args[i + 1]);
                case "--loading-frames" -> loadingFrames = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]
                        + " (options: --world DIR, --seed N, --view-distance N, --loading-frames DIR)");
            }
        }
        try {
            Main client = new Main();
            client.loadingFrames = loadingFrames;
            client.run(Path.of("").toAbsolutePath(), world.toAbsolutePath(), seed, viewDistance);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void run(Path gameDir, Path world, long seed, int viewDistance) throws Exception {
        minecraft.setMods(ModLoader.load(Dist.CLIENT, gameDir));
        List<KeyMapping> keys = new ArrayList<>();
        ModLoader.postModBusEvent(new RegisterKeyMappingsEvent(keys));
        minecraft.setScreen(new LevelLoadingScreen());
        server = new MinecraftServer(world, seed, viewDistance);
        serverStart = serverThread.submit(server::start);
        BlockingQueue<String> lines = readLinesInBackground();
        Screen lastScreen = null;
        while (true) {
            if (!startHandled && serverStart.isDone()) {
                finishStart();
            }
            if (!startHandled && loadingFrames != null) {
                recordLoadingFrame();
            }
            String line = lines.poll(startHandled || loadingFrames == null ? 50 : 100, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!handle(line)) {
                    break;
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("[client] " + line + ": " + e);
            }
            if (minecraft.screen != lastScreen && minecraft.player != null) {
                lastScreen = minecraft.screen;
                System.out.println("[client] screen: " + (lastScreen == null ? "none" : lastScreen.getClass().getSimpleName()));
            }
        }
        quit();
    }

    /** Standard input read on its own thread; the end of input reads as "quit". */
    private static BlockingQueue<String> readLinesInBackground() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[client] input: " + e);
            }
            lines.add("quit");
        }, "Input reader");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Handles one input line; false means quit. */
    private boolean handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        String command = words[0].toLowerCase(Locale.ROOT);
        switch (command) {
            case "screenshot" -> System.out.println("[client] saved " + minecraft.screenshot(Path.of(words[1])).toAbsolutePath());
            case "quit" -> {
                return false;
            }
            default -> {
                awaitStart();
                handleInWorld(line, command, words);
            }
        }
        return true;
    }

    private void handleInWorld(String line, String command, String[] words) throws Exception {
        if (command.startsWith("/")) {
            requirePlayer();
            onServer(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), line));
            return;
        }
        switch (command) {
            case "key" -> minecraft.keyPress(keyCode(words[1]));
            case "click" -> minecraft.mouseClicked(number(words, 1), number(words, 2), button(words));
            case "drag" -> minecraft.mouseDragged(number(words, 1), number(words, 2), button(words));
            case "release" -> minecraft.mouseReleased(number(words, 1), number(words, 2), button(words));
            case "scroll" -> minecraft.mouseScrolled(number(words, 1), number(words, 2), number(words, 3));
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    onServer(server::tickServer);
                    minecraft.tick();
                }
            }
            case "tp" -> {
                requirePlayer();
                double x = number(words, 1);
                double y = number(words, 2);
                double z = number(words, 3);
                onServer(() -> serverPlayer.setPos(x, y, z));
                minecraft.player.setPos(x, y, z);
            }
            case "logout" -> logout();
            case "login" -> login();
            default -> System.out.println("[client] unknown input: " + line
                    + " (key, click, drag, release, scroll, tick, tp, /command, screenshot, logout, login, quit)");
        }
    }

    /** Waits until the integrated server has started (the loading screen stays up meanwhile). */
    private void awaitStart() throws IOException, InterruptedException {
        while (!startHandled) {
            if (serverStart.isDone()) {
                finishStart();
            } else {
                if (loadingFrames != null) {
                    recordLoadingFrame();
                }
                Thread.sleep(100);
            }
        }
    }

    /** Draws the loading screen and saves the frame if it differs from the last one saved. */
    private void recordLoadingFrame() throws IOException {
        int[] frame = minecraft.render().getRGB(0, 0, GUI_WIDTH, GUI_HEIGHT, null, 0, GUI_WIDTH);
        if (!Arrays.equals(frame, lastFrame)) {
            lastFrame = frame;
            minecraft.screenshot(loadingFrames.resolve(String.format(Locale.ROOT, "loading-%03d.png", savedFrames++)));
        }
    }

    private void finishStart() {
        startHandled = true;
        try {
            serverStart.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("the integrated server failed to start", e);
        }
        login();
    }

    /** Joins the server: an operator player at spawn on both sides, linked by the connection. */
    private void login() {
        if (minecraft.player != null) {
            System.out.println("[client] already logged in");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        ServerPlayer joined = new ServerPlayer(server, new GameProfile(id, PLAYER_NAME), 4);
        joined.setMessageSink(message -> System.out.println("[chat] " + message.getString()));
        onServer(() -> server.getPlayerList().placeNewPlayer(joined));
        serverPlayer = joined;
        LocalPlayer player = new LocalPlayer(id);
        player.setPos(joined.getX(), joined.getY(), joined.getZ());
        player.setYRot(joined.getYRot());
        PacketDistributor.connect(new PacketDistributor.Connection(joined, player, server::execute, minecraft));
        minecraft.player = player;
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        System.out.printf(Locale.ROOT, "[client] joined at %.1f %.1f %.1f%n", player.getX(), player.getY(), player.getZ());
    }

    private void logout() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        PacketDistributor.disconnect();
        minecraft.setScreen(null);
        minecraft.player = null;
        ServerPlayer left = serverPlayer;
        serverPlayer = null;
        onServer(() -> server.getPlayerList().remove(left));
        System.out.println("[client] logged out");
    }

    /** Waits for a start still running, then leaves and stops the server, which saves the world. */
    private void quit() throws Exception {
        awaitStart();
        logout();
        onServer(server::stop);
        serverThread.shutdown();
        System.out.println("[client] stopped");
        System.exit(0);
    }

    /** Runs the work on the server thread and waits for it. */
    private void onServer(Runnable work) {
        try {
            serverThread.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        }
    }

    private void requirePlayer() {
        if (serverPlayer == null) {
            throw new IllegalStateException("not logged in");
        }
    }

    /**
     * The GLFW key code for a name such as M or ESCAPE, read from the constants in the GLFW class file
     * (loading the class itself would need the native library).
     */
    private static int keyCode(String name) throws IOException {
        Map<String, Integer> keys = new HashMap<>();
        try (InputStream in = GLFW.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
                    if (field.startsWith("GLFW_KEY_") && value instanceof Integer code) {
                        keys.put(field.substring("GLFW_KEY_".length()), code);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        Integer code = keys.get(name.toUpperCase(Locale.ROOT));
        if (code == null) {
            throw new IllegalArgumentException("no key named " + name);
        }
        return code;
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    private static int button(String[] words) {
        return words.length > 3 ? Integer.parseInt(words[3]) : 0;
    }
}
