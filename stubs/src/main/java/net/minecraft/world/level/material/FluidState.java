// Stand-in for the host's API (net.minecraft.world.level.material.FluidState): the fluid held by a block state.
package net.minecraft.world.level.material;

/** The fluid part of a block state (source blocks only). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
