// Stand-in for the host's API (net.minecraft.client.gui.screens.PauseScreen): the game menu that Escape opens.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ModListScreen;

/** The game menu: back to the game, or the list of loaded mods. */
public class PauseScreen extends Screen {

    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> onClose())
                .bounds(width / 2 - 60, height / 2 - 24, 120, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Mods"), button -> minecraft.setScreen(new ModListScreen(this, minecraft.getMods())))
                .bounds(width / 2 - 60, height / 2 + 4, 120, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 44, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
