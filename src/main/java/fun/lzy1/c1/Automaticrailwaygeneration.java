/*
 * Mod entry point that the loader builds with the mod event bus and container. The constructor
 * hooks a common-setup log line and registers the COMMON config from Config.SPEC. It then passes
 * the bus to RailwayNetwork registration and calls ServerLifecycleHooks.register, which takes no
 * bus.
 */
package fun.lzy1.c1;

import com.mojang.logging.LogUtils;

import fun.lzy1.c1.network.RailwayNetwork;
import fun.lzy1.c1.server.ServerLifecycleHooks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(Automaticrailwaygeneration.MODID)
public final class Automaticrailwaygeneration {

    public static final String MODID = "automaticrailwaygeneration";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Automaticrailwaygeneration(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::onCommonSetup);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        RailwayNetwork.register(modEventBus);
        ServerLifecycleHooks.register();
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Only logs; the dependency name is a fixed literal in the message, not a check.
        LOGGER.info("Initializing {} with required dependency {}", MODID, "create");
    }
}
