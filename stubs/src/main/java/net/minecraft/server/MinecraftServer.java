// Stand-in for the host's API (net.minecraft.server.MinecraftServer): the server with its world folder, overworld, players and commands.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldPath;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private int tickCount;
    /** When the next tick is due (System.nanoTime based); the tick loop waits for it. */
    private long nextTickTimeNanos = System.nanoTime();

    /** The overworld is made by the given factory once the server's own fields are set. */
    public MinecraftServer(Path worldPath, int viewDistance, Function<MinecraftServer, ServerLevel> overworldFactory) {
        this.worldPath = worldPath;
        this.playerList = new PlayerList(viewDistance);
        this.overworld = overworldFactory.apply(this);
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The console: permission level 4, placed at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
