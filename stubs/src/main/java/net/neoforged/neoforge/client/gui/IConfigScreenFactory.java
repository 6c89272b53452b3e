// Stand-in for the host's API (net.neoforged.neoforge.client.gui.IConfigScreenFactory): written from the mod's calls, plain but working.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Extension point: builds a mod's config screen when it is opened from the mod list. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
