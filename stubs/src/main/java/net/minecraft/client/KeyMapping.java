// Stand-in for the host's API (net.minecraft.client.KeyMapping): written from the mod's calls, plain but working.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** A named action bound to a key; presses of the key queue clicks that the game consumes. */
public class KeyMapping {

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.type = type;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** Queues one click on every mapping bound to this key code. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == InputConstants.Type.KEYSYM && mapping.keyCode == keyCode) {
                synchronized (mapping) {
                    mapping.clickCount++;
                }
            }
        }
    }

    /** Whether a key event with these codes is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        return switch (type) {
            case KEYSYM -> this.keyCode == keyCode;
            case SCANCODE -> this.keyCode == scanCode;
            case MOUSE -> false;
        };
    }

    /** Takes one queued click; false when none is left. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** The bound key's name: the character of a printable key, else its code. */
    public Component getTranslatedKeyMessage() {
        if (type == InputConstants.Type.KEYSYM && keyCode >= 33 && keyCode <= 96) {
            return Component.literal(String.valueOf((char) keyCode));
        }
        return Component.literal(type.name().toLowerCase() + " " + keyCode);
    }
}
