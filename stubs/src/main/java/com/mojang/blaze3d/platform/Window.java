// Stand-in for the host's API (com.mojang.blaze3d.platform.Window): the game window, here of a fixed GUI size.
package com.mojang.blaze3d.platform;

/** The window's size in GUI pixels (after GUI scaling). */
public class Window {

    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
