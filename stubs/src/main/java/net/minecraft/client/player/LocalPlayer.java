// Stand-in for the host's API (net.minecraft.client.player.LocalPlayer): written from the mod's calls, plain but working.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** The client's own player; position and yaw come from the entity. */
public class LocalPlayer extends Entity {

    public LocalPlayer(UUID uuid) {
        super(uuid);
    }
}
