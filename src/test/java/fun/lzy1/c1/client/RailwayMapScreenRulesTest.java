/*
 * Opens the map screen on a client with no server and checks drawing rules pixel by pixel on the
 * rendered image. Each case goes through show, which clears the client state, hands it one payload
 * of lines, opens a fresh screen and renders it. Only the client created once before all cases is
 * shared between them. The cases cover clipping very distant lines to the frame, dashed planned
 * lines against solid built ones, and both zoom limits.
 */
package fun.lzy1.c1.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.network.RailwayMapPayload;
import fun.lzy1.c1.network.RailwayMapPayload.MapLine;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drawing rules of the map screen on a 427x240 GUI with no player (the view is centred on 0, 0 at
 * 4 blocks per pixel, so world 0 is at screen x 214, y 120). The server never answers here; the
 * map data is handed to the client state directly.
 */
class RailwayMapScreenRulesTest {

    /**
     * Pixels are compared as exact ARGB values, so changing the line colours in the screen breaks
     * these checks.
     */
    private static final int DONE = 0xFF55D67A;
    private static final int PLANNED = 0xFFFFE066;
    private static Minecraft minecraft;

    @BeforeAll
    static void loadClient(@TempDir Path gameDir) {
        ModLoader.load(Dist.CLIENT, gameDir);
        minecraft = new Minecraft(427, 240);
        // Requests the screen sends go to a handler that drops them, so only the payload handed
        // over in show is ever drawn.
        PacketDistributor.connect(new PacketDistributor.Connection(null, null, request -> { }, minecraft));
    }

    private static BufferedImage show(MapLine... lines) {
        RailwayMapClientState.clear();
        // Revision 1 under a random session is always accepted right after clear, and there are no
        // anchors, only lines.
        RailwayMapClientState.receive(new RailwayMapPayload(UUID.randomUUID(), 1, List.of(), List.of(lines)));
        minecraft.setScreen(new RailwayMapScreen());
        return minecraft.render();
    }

    private static boolean lit(BufferedImage image, int x, int y, int color) {
        return image.getRGB(x, y) == color;
    }

    @Test
    void farLinesAreClippedToTheFrameQuickly() {
        // Ends a billion blocks out mean a renderer that stepped along the whole length would run
        // past the five second limit; the line has to be cut to the frame before drawing.
        int far = 1_000_000_000;
        List<BufferedImage> images = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> List.of(
                show(new MapLine(-far, -far, far, far, EdgeState.DONE, false)),
                show(new MapLine(-far, 0, far, 0, EdgeState.PLANNED, true))));
        // The diagonal runs through world (0, 0), so on screen along y = x - 94, inside the frame
        // from (117, 23) to (310, 216).
        for (int x = 117; x <= 310; x++) {
            // At 4 blocks per pixel, world x maps to screen 214 + x/4 and z to 120 + z/4, so the
            // diagonal z = x lands on y = x - 94.
            assertTrue(lit(images.get(0), x, x - 94, DONE), "diagonal at x " + x);
        }
        // The planned horizontal line lies at world z 0, row 120, and x 23 is the frame's first
        // column, so it must start right at the left edge.
        assertTrue(lit(images.get(1), 23, 120, PLANNED));
        for (BufferedImage image : images) {
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 427; x++) {
                    // The frame is taken as columns 23 to 404 and rows 23 to 216; any line colour
                    // outside that counts as drawn over the border.
                    boolean inFrame = x >= 23 && x < 405 && y >= 23 && y < 217;
                    assertTrue(inFrame || !lit(image, x, y, DONE) && !lit(image, x, y, PLANNED), "drawn outside the frame at " + x + ", " + y);
                }
            }
        }
    }

    @Test
    void plannedLinesAreDashedAndBuiltLinesSolid() {
        // Both lines span world x -400 to 400, which is 200 px at 4 blocks per pixel, covering
        // screen x 114 to 314.
        BufferedImage solid = show(new MapLine(-400, 0, 400, 0, EdgeState.DONE, false));
        BufferedImage dashed = show(new MapLine(-400, 0, 400, 0, EdgeState.SOLVED, true));
        int gaps = 0;
        for (int x = 114; x <= 314; x++) {
            assertTrue(lit(solid, x, 120, DONE), "solid line at x " + x);
            // A gap starts where the left neighbour is lit and this pixel is not; needing at least
            // 15 such edges over 200 px demands short repeated dashes.
            if (lit(dashed, x - 1, 120, PLANNED) && !lit(dashed, x, 120, PLANNED)) {
                gaps++;
            }
        }
        assertTrue(gaps >= 15, "dashes seen: " + gaps);
    }

    @Test
    void zoomStopsAtQuarterBlockAndAt128BlocksPerPixel() {
        show(new MapLine(0, 0, 20, 0, EdgeState.DONE, false));
        // Thirty steps in are more than the zoom range needs, so the scale reached is the lower
        // limit, not a count of steps.
        for (int i = 0; i < 30; i++) {
            minecraft.mouseScrolled(200, 100, 1);
        }
        BufferedImage zoomedIn = minecraft.render();
        // 20 blocks at 0.25 blocks per pixel: 80 px from x 214.
        assertTrue(lit(zoomedIn, 294, 120, DONE));
        assertEquals(false, lit(zoomedIn, 296, 120, DONE));

        // A 12800-block line over forty steps out: at the 128 limit it spans 100 px, ending near x
        // 314.
        show(new MapLine(0, 0, 12_800, 0, EdgeState.DONE, false));
        for (int i = 0; i < 40; i++) {
            minecraft.mouseScrolled(200, 100, -1);
        }
        BufferedImage zoomedOut = minecraft.render();
        // 12800 blocks at 128 blocks per pixel: 100 px.
        assertTrue(lit(zoomedOut, 314, 120, DONE));
        assertEquals(false, lit(zoomedOut, 316, 120, DONE));
    }
}
