// Stand-in for the host's API (net.minecraft.server.level.ServerPlayer): a player connected to the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPlayer extends Entity implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayer.class);
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile, int permissionLevel) {
        super(gameProfile.getId());
        this.server = server;
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** Chat to this player is printed as a log line naming the player. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info("[to {}] {}", gameProfile.getName(), message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(getX(), getY(), getZ()), permissionLevel, gameProfile.getName(),
                server);
    }
}
