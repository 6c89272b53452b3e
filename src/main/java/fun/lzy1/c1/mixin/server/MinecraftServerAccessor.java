/*
 * Exposes a setter for the server's private nextTickTimeNanos field, which lets other code move
 * the time at which the next server tick is scheduled.
 */
package fun.lzy1.c1.mixin.server;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    @Accessor("nextTickTimeNanos")
    void automaticrailwaygeneration$setNextTickTimeNanos(long nanos);
}
