// Stand-in for the host's API (net.minecraft.client.Minecraft): written from the mod's calls, plain but working.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.MapDecorationTextureManager;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;

/** The client: its window, font, player (null outside a world) and the screen shown (null in game). */
public class Minecraft {

    private static volatile Minecraft instance;

    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile Screen screen;
    private final Window window;
    private final MapDecorationTextureManager mapDecorationTextures =
            new MapDecorationTextureManager(List.of(MapDecorationTypes.PLAYER));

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

    /** Shows the screen (sized to the window) or, with null, goes back to the game. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
