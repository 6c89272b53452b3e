// Stand-in for the host's API (net.minecraft.client.gui.GuiGraphics): written from the mod's calls, plain but working.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * Draws the GUI into an ARGB image of the GUI size: rectangles, lines, text and vertex quads, all
 * moved by the pose stack and cut to the current scissor rectangle. Colours are ARGB and blend by
 * their alpha.
 */
public class GuiGraphics {

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(this::drawQuads);

    public GuiGraphics(int guiWidth, int guiHeight) {
        image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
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
        if (minX < maxX && minY < maxY) {
            g.setColor(new Color(color, true));
            g.fillRect(minX, minY, maxX - minX, maxY - minY);
        }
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
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) {
            area = area.intersection(scissors.peekLast());
        }
        scissors.addLast(area);
        g.setClip(area);
    }

    /** Drops the last scissor rectangle, going back to the one before it. */
    public void disableScissor() {
        scissors.removeLast();
        g.setClip(scissors.isEmpty() ? null : scissors.peekLast());
    }

    /** Draws the text with its top-left corner at (x, y); returns the x just after it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dropShadow) {
            int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawText(text, x + 1, y + 1, shadow);
        }
        drawText(text, x, y, color);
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

    /** One character per 6 px cell, glyph baseline 7 px below the top. */
    private void drawText(String text, int x, int y, int color) {
        Vector3f origin = transform(x, y);
        g.setColor(new Color(color, true));
        int cell = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String glyph = new String(Character.toChars(text.codePointAt(i)));
            g.drawString(glyph, Math.round(origin.x) + cell * Font.CHAR_WIDTH, Math.round(origin.y) + 7);
            cell++;
        }
    }

    /** Fills each group of four vertices as one quad in the colour of its first vertex. */
    private void drawQuads(RenderType type, List<MultiBufferSource.Vertex> vertices) {
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            Path2D.Float quad = new Path2D.Float();
            quad.moveTo(vertices.get(i).x(), vertices.get(i).y());
            for (int k = 1; k < 4; k++) {
                quad.lineTo(vertices.get(i + k).x(), vertices.get(i + k).y());
            }
            quad.closePath();
            g.setColor(new Color(vertices.get(i).color(), true));
            g.fill(quad);
        }
    }

    private Vector3f transform(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
    }
}
