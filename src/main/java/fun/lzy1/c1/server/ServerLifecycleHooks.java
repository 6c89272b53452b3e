/*
 * Connects server lifecycle events on the NeoForge event bus to the railway code. Server start
 * resets coordinator state and the tick counter, and once the server has started the blocking
 * bootstrap runs for the overworld. Each post-tick runs the coordinator tick for the overworld
 * only, with a periodic debug heartbeat. Stopping clears solver, background and network caches,
 * and commands are registered through RailwayCommands. The listeners exist only after register has
 * been called.
 */
package fun.lzy1.c1.server;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.debug.RailwayCommands;
import fun.lzy1.c1.network.RailwayNetwork;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerLifecycleHooks {
    /**
     * Counts post-ticks since server start and drives the heartbeat.
     */
    private static int tickCounter;

    private ServerLifecycleHooks() {
    }

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(ServerLifecycleHooks::onServerStarting);
        bus.addListener(ServerLifecycleHooks::onServerStarted);
        bus.addListener(ServerLifecycleHooks::onServerTick);
        bus.addListener(ServerLifecycleHooks::onServerStopping);
        bus.addListener(ServerLifecycleHooks::onRegisterCommands);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        tickCounter = 0;
        // Static state persists across servers started in the same process, so it is cleared
        // before each new server.
        RailwayCoordinator.reset();
        Automaticrailwaygeneration.LOGGER.info(
                "Server lifecycle initialized. automatic_railways={}, initial_radius_chunks={}",
                Config.ENABLE_WORLD_RAIL_GENERATION.get(),
                Config.INITIAL_PLANNING_RADIUS_CHUNKS.get());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Runs after the server has started and blocks this event until the bootstrap returns.
        RailwayCoordinator.bootstrapBlocking(event.getServer().overworld());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();

        // Only the overworld is ticked, so other dimensions get no railway work here.
        RailwayCoordinator.tick(overworld);

        // The counter advances on every tick even without dev logging, so the heartbeat falls on
        // ticks 0, 200, 400 and so on.
        if (tickCounter++ % 200 == 0 && LogGate.devEnabled()) {
            LogGate.devDebug("Server tick heartbeat. max_finalization_tasks_per_tick={}",
                    Config.MAX_FINALIZATION_TASKS_PER_TICK.get());
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        RailwayCommands.register(event);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Coordinator state is not reset here; that happens on the next server start.
        RailwaySolveExecutor.shutdown();
        RailwayBackgroundService.reset();
        RailwayNetwork.resetServerCache();
        Automaticrailwaygeneration.LOGGER.info("Server lifecycle stopping.");
    }
}
