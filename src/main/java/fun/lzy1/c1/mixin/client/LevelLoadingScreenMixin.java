/*
 * Draws railway generation progress on top of the vanilla level loading screen, but only while
 * InitialGenerationStatus reports generation as active. Each frame it reads the status and stacks
 * text rows starting 64 scaled pixels above the bottom of the window: a title, the current phase,
 * an optional detail line, and a done/total counter. The detail line is cut down with an ellipsis
 * so it fits the window width. The counter moves up into the detail row when there is no detail.
 */
package fun.lzy1.c1.mixin.client;

import fun.lzy1.c1.server.InitialGenerationStatus;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
public abstract class LevelLoadingScreenMixin {

    /**
     * Injecting at TAIL runs after vanilla rendering, so these rows draw over the vanilla screen.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void automaticrailwaygeneration$renderRailwayProgress(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick,
        CallbackInfo ci
    ) {
        if (!InitialGenerationStatus.active()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Font font = Objects.requireNonNull(minecraft.font);
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        // Rows go downward from here at 12-pixel steps. With a scaled height of 240, they sit at
        // 176, 188, 200 and 212.
        int y = height - 64;
        Component title = Objects.requireNonNull(Component.translatable("gui.automaticrailwaygeneration.initial_generation.title"));
        // The phase key is built from the enum constant's name in lower case, so each phase
        // constant needs a matching translation entry.
        Component phase = Objects.requireNonNull(Component.translatable(
            "gui.automaticrailwaygeneration.initial_generation.phase."
                + InitialGenerationStatus.phase().name().toLowerCase()
        ));
        graphics.drawCenteredString(font, title, width / 2, y, 0xFFFFFFFF);
        graphics.drawCenteredString(font, phase, width / 2, y + 12, 0xFFA8D8FF);
        String detailText = InitialGenerationStatus.detail().getString();
        if (!detailText.isBlank()) {
            // This leaves a 16-pixel margin on each side, with 40 pixels as the floor. A width of
            // 400 gives 368, and a width of 60 gives 28, which is raised to 40.
            int maxDetailWidth = Math.max(40, width - 32);
            if (font.width(detailText) > maxDetailWidth) {
                int ellipsisWidth = font.width("...");
                // The ellipsis width is taken off first so the cut text plus "..." still fits.
                // Math.max keeps the target width positive on very narrow windows.
                detailText = font.plainSubstrByWidth(detailText, Math.max(1, maxDetailWidth - ellipsisWidth)) + "...";
            }
            graphics.drawCenteredString(font, Component.literal(detailText), width / 2, y + 24, 0xFFD8DEE9);
        }
        int total = InitialGenerationStatus.total();
        if (total > 0) {
            Component progress = Objects.requireNonNull(Component.translatable(
                "gui.automaticrailwaygeneration.initial_generation.progress",
                InitialGenerationStatus.done(),
                total
            ));
            // The counter takes row y + 24 when the detail is blank, so no gap is left.
            graphics.drawCenteredString(font, progress, width / 2, detailText.isBlank() ? y + 24 : y + 36, 0xFFB8C0C8);
        }
    }
}
