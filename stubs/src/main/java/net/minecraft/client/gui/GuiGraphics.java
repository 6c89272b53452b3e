// Stand-in for the host's API (net.minecraft.client.gui.GuiGraphics): written from the mod's calls, plain but working.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * Draws the GUI into an ARGB image of the GUI size, pixel by pixel (no system graphics or fonts):
 * rectangles, lines, text and vertex quads, all moved by the pose stack and cut to the current
 * scissor rectangle. Colours are ARGB and blend over what is there by their alpha.
 */
public class GuiGraphics {

    private final BufferedImage image;
    private final int[] pixels;
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    /** Scissor rectangles as {x1, y1, x2, y2}, x2/y2 exclusive; the last one applies. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(this::drawQuads);

    public GuiGraphics(int guiWidth, int guiHeight) {
        image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        width = guiWidth;
        height = guiHeight;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** What has been drawn so far. */
    public BufferedImage image() {
        return image;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Draws the vertices collected in the buffer source. */
    public void flush() {
        bufferSource.endBatch();
    }

    /** Fills the rectangle from (x1, y1) inclusive to (x2, y2) exclusive. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = transform(x1, y1);
        Vector3f b = transform(x2, y2);
        int minX = Math.round(Math.min(a.x, b.x));
        int minY = Math.round(Math.min(a.y, b.y));
        int maxX = Math.round(Math.max(a.x, b.x));
        int maxY = Math.round(Math.max(a.y, b.y));
        fillDevice(minX, minY, maxX, maxY, color);
    }

    /** A horizontal line from x1 to x2, both included. */
    public void hLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    /** A vertical line from y1 to y2, both included. */
    public void vLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, color);
    }

    /** A one-pixel frame just inside the rectangle at (x, y) of the given size. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Limits drawing to the rectangle (x1, y1)-(x2, y2), within any scissor already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] area = {x1, y1, x2, y2};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            area = new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.addLast(area);
    }

    /** Drops the last scissor rectangle, going back to the one before it. */
    public void disableScissor() {
        scissors.removeLast();
    }

    /** Draws the text with its top-left corner at (x, y); returns the x just after it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dropShadow) {
            int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawText(font, text, x + 1, y + 1, shadow);
        }
        drawText(font, text, x, y, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /** Draws the text with a shadow, centred on x. */
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, color, true);
    }

    /** One glyph per 6 px cell from the font's bitmaps, top row at y. */
    private void drawText(Font font, String text, int x, int y, int color) {
        Vector3f origin = transform(x, y);
        int left = Math.round(origin.x);
        int top = Math.round(origin.y);
        int cell = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int[] columns = font.glyph(text.codePointAt(i));
            for (int column = 0; column < columns.length; column++) {
                for (int row = 0; row < Font.GLYPH_HEIGHT; row++) {
                    if ((columns[column] >> row & 1) != 0) {
                        int px = left + cell * Font.CHAR_WIDTH + column;
                        fillDevice(px, top + row, px + 1, top + row + 1, color);
                    }
                }
            }
            cell++;
        }
    }

    /** Fills each group of four vertices as one quad in the colour of its first vertex. */
    private void drawQuads(RenderType type, List<MultiBufferSource.Vertex> vertices) {
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            List<MultiBufferSource.Vertex> quad = vertices.subList(i, i + 4);
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (MultiBufferSource.Vertex v : quad) {
                minX = Math.min(minX, v.x());
                minY = Math.min(minY, v.y());
                maxX = Math.max(maxX, v.x());
                maxY = Math.max(maxY, v.y());
            }
            for (int py = (int) Math.floor(minY); py <= (int) Math.ceil(maxY); py++) {
                for (int px = (int) Math.floor(minX); px <= (int) Math.ceil(maxX); px++) {
                    if (inside(quad, px + 0.5F, py + 0.5F)) {
                        fillDevice(px, py, px + 1, py + 1, quad.getFirst().color());
                    }
                }
            }
        }
    }

    /** Whether the point lies inside the polygon (even-odd rule). */
    private static boolean inside(List<MultiBufferSource.Vertex> polygon, float x, float y) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            MultiBufferSource.Vertex a = polygon.get(i);
            MultiBufferSource.Vertex b = polygon.get(j);
            if ((a.y() > y) != (b.y() > y) && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                in = !in;
            }
        }
        return in;
    }

    /** Blends the colour over the device pixels [x1, x2) x [y1, y2), cut to the image and scissor. */
    private void fillDevice(int x1, int y1, int x2, int y2, int color) {
        int[] clip = scissors.peekLast();
        int left = Math.max(0, clip == null ? x1 : Math.max(x1, clip[0]));
        int top = Math.max(0, clip == null ? y1 : Math.max(y1, clip[1]));
        int right = Math.min(width, clip == null ? x2 : Math.min(x2, clip[2]));
        int bottom = Math.min(height, clip == null ? y2 : Math.min(y2, clip[3]));
        int alpha = color >>> 24;
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                int index = py * width + px;
                pixels[index] = alpha == 255 ? color : blend(pixels[index], color, alpha);
            }
        }
    }

    private static int blend(int below, int color, int alpha) {
        int belowAlpha = below >>> 24;
        int outAlpha = alpha + belowAlpha * (255 - alpha) / 255;
        if (outAlpha == 0) {
            return 0;
        }
        int result = outAlpha << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int src = color >> shift & 0xFF;
            int dst = below >> shift & 0xFF;
            int mixed = (src * alpha + dst * belowAlpha * (255 - alpha) / 255) / outAlpha;
            result |= Math.min(255, mixed) << shift;
        }
        return result;
    }

    private Vector3f transform(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
    }
}
