// Stand-in for the host's API (net.minecraft.client.gui.screens.LevelLoadingScreen): written from the mod's calls, plain but working.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shown while the integrated server starts: a dark screen saying that the world is loading. */
public class LevelLoadingScreen extends Screen {

    public LevelLoadingScreen() {
        super(Component.literal("Loading world"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF000000);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
    }
}
