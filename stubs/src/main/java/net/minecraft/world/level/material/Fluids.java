// Stand-in for the host's API (net.minecraft.world.level.material.Fluids): the fluids the world holds.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
}
