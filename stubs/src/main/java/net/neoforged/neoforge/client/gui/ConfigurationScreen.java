// Stand-in for the host's API (net.neoforged.neoforge.client.gui.ConfigurationScreen): written from the mod's calls, plain but working.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Lists every value of a mod's configs with its current setting; the wheel scrolls the list, Done
 * or Escape returns to the parent.
 */
public class ConfigurationScreen extends Screen {

    private static final int ROW_HEIGHT = 11;

    private final ModContainer mod;
    private final Screen parent;
    private int scrollRows;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 50, height - 24, 100, 20)
                .build());
    }

    /**
     * Values are only drawn as "path = value" text and cannot be changed here, unlike NeoForge's
     * ConfigurationScreen, which gives each value a widget to edit it.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);
        graphics.enableScissor(0, 22, width, height - 28);
        int y = 24 - scrollRows * ROW_HEIGHT;
        for (ModConfig config : mod.getConfigs()) {
            graphics.drawString(font, config.getFileName(), 8, y, 0xFFFFE066, false);
            y += ROW_HEIGHT;
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                graphics.drawString(font, value.getPath() + " = " + value.get(), 16, y, 0xFFE0E0E0, false);
                y += ROW_HEIGHT;
            }
        }
        graphics.disableScissor();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int rows = 0;
        for (ModConfig config : mod.getConfigs()) {
            rows += 1 + config.getSpec().getValues().size();
        }
        int visibleRows = Math.max(1, (height - 52) / ROW_HEIGHT);
        scrollRows = Math.clamp(scrollRows - (long) Math.signum(scrollY) * 3, 0, Math.max(0, rows - visibleRows));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
