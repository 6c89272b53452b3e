/*
 * Loads the mod on the client side and replays two things the game does itself: posting the key
 * mapping event to the mod bus, and opening the mod's config screen from the mod list. It checks
 * that exactly one key is registered and that it is bound to M. It also checks that closing the
 * config screen returns to the mod list it was opened from.
 */
package fun.lzy1.c1.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J1 (client part) and J2 (config screen): what loading the mod on a client registers. */
class ClientLoadingTest {

    @Test
    void clientLoadRegistersOpenMapKeyAndConfigScreenFactory(@TempDir Path gameDir) {
        Minecraft minecraft = new Minecraft(427, 240);
        List<ModContainer> mods = ModLoader.load(Dist.CLIENT, gameDir);
        List<KeyMapping> keys = new ArrayList<>();
        // The list starts empty and is filled only by listeners, so its size is the number of key
        // mappings the mod registers.
        ModLoader.postModBusEvent(new RegisterKeyMappingsEvent(keys));
        assertEquals(1, keys.size());
        // Matching on GLFW key M with scan code 0 checks the default binding, not any user
        // setting.
        assertTrue(keys.getFirst().matches(GLFW.GLFW_KEY_M, 0));

        ModContainer mod = ModLoader.getModContainer("automaticrailwaygeneration").orElseThrow();
        Screen modList = new ModListScreen(null, mods);
        minecraft.setScreen(modList);
        // The screen passed as parent to createScreen is where the config screen returns on close,
        // which the last assertion checks.
        Screen config = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, modList);
        minecraft.setScreen(config);
        assertInstanceOf(ConfigurationScreen.class, minecraft.screen);
        config.onClose();
        assertEquals(modList, minecraft.screen);
    }
}
