// Stand-in for the host's API (net.minecraft.client.Minecraft): written from the mod's calls, plain but working.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.MapDecorationTextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The client: its window, font, player (null outside a world) and the screen shown (null in game).
 * Everything here runs on the client thread; other threads hand work over through {@link #execute}.
 * Input arrives as key presses and mouse events at GUI positions, and each frame is drawn into an
 * image that a screenshot saves.
 */
public class Minecraft implements Executor {

    private static volatile Minecraft instance;

    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile Screen screen;
    private final Window window;
    private final MapDecorationTextureManager mapDecorationTextures =
            new MapDecorationTextureManager(List.of(MapDecorationTypes.PLAYER));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile List<ModContainer> mods = List.of();
    private double mouseX;
    private double mouseY;

    public Minecraft(int guiWidth, int guiHeight) {
        window = new Window(guiWidth, guiHeight);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public MapDecorationTextureManager getMapDecorationTextures() {
        return mapDecorationTextures;
    }

    /** The loaded mods, as the mod list shows them. */
    public List<ModContainer> getMods() {
        return mods;
    }

    public void setMods(List<ModContainer> loaded) {
        mods = List.copyOf(loaded);
    }

    /** Shows the screen (sized to the window) or, with null, goes back to the game. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Queues work for the client thread; it runs before the next tick or frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the work other threads have queued. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: queued work, the screen's tick, then the post-tick event on the game bus. */
    public void tick() {
        runTasks();
        Screen shown = screen;
        if (shown != null) {
            shown.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * A key press: the shown screen gets it first. With no screen shown, Escape opens the pause
     * menu; any other key, and any key after which no screen is shown, clicks the key mappings bound
     * to it.
     */
    public void keyPress(int keyCode) {
        Screen shown = screen;
        if (shown != null) {
            shown.keyPressed(keyCode, 0, 0);
        } else if (keyCode == GLFW.GLFW_KEY_ESCAPE && player != null) {
            setScreen(new PauseScreen());
            return;
        }
        if (screen == null) {
            KeyMapping.click(keyCode);
        }
    }

    /** A mouse button goes down at the GUI position. */
    public void mouseClicked(double x, double y, int button) {
        moveMouse(x, y);
        Screen shown = screen;
        if (shown != null) {
            shown.mouseClicked(x, y, button);
        }
    }

    /** The mouse moves to the GUI position with the button held. */
    public void mouseDragged(double x, double y, int button) {
        double dragX = x - mouseX;
        double dragY = y - mouseY;
        moveMouse(x, y);
        Screen shown = screen;
        if (shown != null) {
            shown.mouseDragged(x, y, button, dragX, dragY);
        }
    }

    /** A mouse button comes up at the GUI position. */
    public void mouseReleased(double x, double y, int button) {
        moveMouse(x, y);
        Screen shown = screen;
        if (shown != null) {
            shown.mouseReleased(x, y, button);
        }
    }

    /** The wheel turns at the GUI position; positive amounts scroll up. */
    public void mouseScrolled(double x, double y, double amount) {
        moveMouse(x, y);
        Screen shown = screen;
        if (shown != null) {
            shown.mouseScrolled(x, y, 0.0D, amount);
        }
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Draws one frame: the game view (a plain field with the player's position) or black outside a
     * world, and over it the shown screen.
     */
    public BufferedImage render() {
        runTasks();
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        LocalPlayer shownPlayer = player;
        if (shownPlayer == null) {
            graphics.fill(0, 0, width, height, 0xFF000000);
        } else {
            graphics.fill(0, 0, width, height / 2, 0xFF7FA9FF);
            graphics.fill(0, height / 2, width, height, 0xFF5C8A3A);
            graphics.drawString(font, String.format("XYZ: %.1f / %.1f / %.1f", shownPlayer.getX(), shownPlayer.getY(),
                    shownPlayer.getZ()), 2, 2, 0xFFFFFFFF, true);
            graphics.drawCenteredString(font, Component.literal("+"), width / 2, height / 2 - 4, 0xFFFFFFFF);
        }
        Screen shown = screen;
        if (shown != null) {
            shown.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        graphics.flush();
        return graphics.image();
    }

    /** Draws a frame and saves it as a PNG, each GUI pixel as a 2x2 block. */
    public Path screenshot(Path file) throws IOException {
        BufferedImage frame = render();
        BufferedImage scaled = new BufferedImage(frame.getWidth() * 2, frame.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < scaled.getHeight(); y++) {
            for (int x = 0; x < scaled.getWidth(); x++) {
                scaled.setRGB(x, y, frame.getRGB(x / 2, y / 2));
            }
        }
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(scaled, "png", file.toFile());
        return file;
    }
}
