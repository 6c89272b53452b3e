// Stand-in for the host's API (net.minecraft.server.players.PlayerList): the players online and the view distance.
package net.minecraft.server.players;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance;

    public PlayerList(MinecraftServer server, int viewDistance) {
        this.server = server;
        this.viewDistance = viewDistance;
    }

    public List<ServerPlayer> getPlayers() {
        // Unlike the real PlayerList, which returns its own list, this stub returns an
        // unmodifiable view that still shows later joins and leaves.
        return Collections.unmodifiableList(players);
    }

    /** A player joins, standing on the world spawn. */
    public void placeNewPlayer(ServerPlayer player) {
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        players.add(player);
        LOGGER.info("{} joined the game", player.getGameProfile().getName());
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            LOGGER.info("{} left the game", player.getGameProfile().getName());
        }
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
