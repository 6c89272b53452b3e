/*
 * Renders the client loading screen with the mod loaded, and compares the bottom band against
 * reference text drawn in the same font. The generation status is set to the scanning key with 16
 * chunks, the routing phase and progress 3 of 7. The test then expects four centred lines, 12
 * pixels apart, starting 64 pixels above the bottom. After finish the same band must be blank.
 * assertTextRow turns both images into strings of lit and dark pixels row by row, so colour plays
 * no part in the check.
 */
package fun.lzy1.c1.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fun.lzy1.c1.server.InitialGenerationStatus;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: the mixin draws the first railway's progress over the loading screen, in English. */
class LevelLoadingScreenMixinTest {

    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    @Test
    void loadingScreenShowsProgressOnlyWhileInitialGenerationRuns(@TempDir Path gameDir) {
        ModLoader.load(Dist.CLIENT, gameDir);
        Minecraft minecraft = new Minecraft(WIDTH, HEIGHT);
        minecraft.setScreen(new LevelLoadingScreen());
        // The translation key with argument 16 must render as the English sentence checked below.
        InitialGenerationStatus.beginKey("gui.automaticrailwaygeneration.initial_generation.detail.scanning_villages", 16);
        InitialGenerationStatus.phase(InitialGenerationStatus.Phase.ROUTING);
        InitialGenerationStatus.progress(3, 7);

        BufferedImage active = minecraft.render();
        // With a height of 240, the lines start at row 176 and follow at 188, 200 and 212.
        int top = HEIGHT - 64;
        assertTextRow(active, top, "Generating the first railway");
        assertTextRow(active, top + 12, "Routing the network");
        assertTextRow(active, top + 24, "Scanning for villages within 16 chunks of spawn");
        assertTextRow(active, top + 36, "3 / 7");

        InitialGenerationStatus.finish();
        BufferedImage finished = minecraft.render();
        // Every row from 176 to 239 must match an empty string, that is, no lit pixel at all.
        for (int y = top; y < HEIGHT; y++) {
            assertTextRow(finished, y, "");
        }
    }

    /** The row band at y holds exactly the pixels of the text drawn centred (colour aside). */
    private static void assertTextRow(BufferedImage image, int y, String text) {
        // The reference is an all-black canvas of the same size, with the text drawn white and
        // centred at the same row.
        GuiGraphics expected = new GuiGraphics(WIDTH, HEIGHT);
        expected.fill(0, 0, WIDTH, HEIGHT, 0xFF000000);
        expected.drawCenteredString(Minecraft.getInstance().font, Component.literal(text), WIDTH / 2, y, 0xFFFFFFFF);
        // A band nine rows tall is compared, cut short at the image bottom. With y = 235, only
        // rows 235..239 are checked.
        for (int row = y; row < Math.min(HEIGHT, y + 9); row++) {
            StringBuilder want = new StringBuilder();
            StringBuilder got = new StringBuilder();
            for (int x = 0; x < WIDTH; x++) {
                // Any non-black RGB value counts as lit, whatever its alpha, so a coloured glyph
                // pixel still matches a white one.
                want.append((expected.image().getRGB(x, row) & 0xFFFFFF) != 0 ? '#' : '.');
                got.append((image.getRGB(x, row) & 0xFFFFFF) != 0 ? '#' : '.');
            }
            assertEquals(want.toString(), got.toString(), "row " + row + " of \"" + text + "\"");
        }
    }
}
