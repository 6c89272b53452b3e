// Stand-in for the host's API (net.minecraft.world.level.levelgen.RandomState): the seeded state terrain generation draws from.
package net.minecraft.world.level.levelgen;

/** The seeded state that terrain generation reads; the same seed always gives the same terrain. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
