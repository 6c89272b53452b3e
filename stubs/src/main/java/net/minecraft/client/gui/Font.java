// Stand-in for the host's API (net.minecraft.client.gui.Font): written from the mod's calls, plain but working.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** A fixed-pitch font: every character is 6 px wide, lines are 9 px high. */
public class Font {

    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that is at most maxWidth pixels wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(Math.max(0, maxWidth / CHAR_WIDTH), text.codePointCount(0, text.length()));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
