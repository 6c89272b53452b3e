// Stand-in for the host's API (com.mojang.blaze3d.platform.InputConstants): written from the mod's calls, plain but working.
package com.mojang.blaze3d.platform;

/** Input kinds a key mapping can be bound to. */
public final class InputConstants {

    public enum Type {
        /** A key by its GLFW key code. */
        KEYSYM,
        /** A key by its platform scan code. */
        SCANCODE,
        /** A mouse button. */
        MOUSE
    }
}
