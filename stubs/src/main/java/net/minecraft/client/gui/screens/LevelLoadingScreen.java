// Stand-in for the host's API (net.minecraft.client.gui.screens.LevelLoadingScreen): written from the mod's calls, plain but working.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shown while the integrated server starts; draws how far the world's start has come. */
public class LevelLoadingScreen extends Screen {

    private volatile int progressPercent;

    public LevelLoadingScreen() {
        super(Component.empty());
    }

    public void setProgress(int percent) {
        progressPercent = percent;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF000000);
        graphics.drawCenteredString(font, Component.literal(progressPercent + "%"), width / 2, height / 2 - 4, 0xFFFFFFFF);
    }
}
