// Stand-in for the host's API (net.minecraft.world.level.material.Fluid): a kind of fluid (empty or water).
package net.minecraft.world.level.material;

/** A kind of fluid; the empty fluid marks "no fluid here". */
public class Fluid {
    private final String name;
    private final FluidState source;

    Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return source;
    }

    @Override
    public String toString() {
        return name;
    }
}
