/*
 * Client-only entry point that offers NeoForge's generic ConfigurationScreen as the editor for
 * this mod's registered config.
 */
package fun.lzy1.c1;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = Automaticrailwaygeneration.MODID, dist = Dist.CLIENT)
public final class AutomaticrailwaygenerationClient {

    public AutomaticrailwaygenerationClient(ModContainer container) {
        // The cast gives the constructor reference its functional-interface target type.
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) ConfigurationScreen::new
        );
    }
}
