// Stand-in for the host's API (net.minecraft.server.level.ServerPlayer): a player connected to the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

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
    private Consumer<Component> messageSink;

    /** The permission level (0..4) is what the ops list would give the player. */
    public ServerPlayer(MinecraftServer server, GameProfile gameProfile, int permissionLevel) {
        super(gameProfile.getId());
        this.server = server;
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
        this.messageSink = message -> LOGGER.info("[to {}] {}", gameProfile.getName(), message.getString());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** Where messages to this player go: the client's chat, or by default a log line naming the player. */
    public void setMessageSink(Consumer<Component> sink) {
        this.messageSink = sink;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messageSink.accept(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(getX(), getY(), getZ()), permissionLevel, gameProfile.getName(),
                server);
    }
}
