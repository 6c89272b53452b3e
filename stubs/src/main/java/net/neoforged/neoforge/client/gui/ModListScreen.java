// Stand-in for the host's API (net.neoforged.neoforge.client.gui.ModListScreen): the list of loaded mods.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/**
 * One row per loaded mod; a mod that registered an {@link IConfigScreenFactory} gets a Config button
 * that opens the screen the factory builds. Done or Escape goes back.
 */
public class ModListScreen extends Screen {

    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    private final List<ModContainer> mods;

    public ModListScreen(Screen parent, List<ModContainer> mods) {
        super(Component.literal("Mods"));
        this.parent = parent;
        this.mods = List.copyOf(mods);
    }

    @Override
    protected void init() {
        int y = 30;
        for (ModContainer mod : mods) {
            int rowY = y;
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> addRenderableWidget(
                    Button.builder(Component.literal("Config"), button -> minecraft.setScreen(factory.createScreen(mod, this)))
                            .bounds(width - 70, rowY, 60, 18)
                            .build()));
            y += ROW_HEIGHT;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 50, height - 24, 100, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);
        int y = 30;
        for (ModContainer mod : mods) {
            // Only each mod's id is drawn, unlike NeoForge's mod list, which shows display names
            // with a search box and an info panel for the selected mod.
            graphics.drawString(font, mod.getModId(), 10, y + 5, 0xFFE0E0E0, false);
            y += ROW_HEIGHT;
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
