// Stand-in for the host's API (net.minecraft.util.RandomSource): written from the mod's calls, plain but working.
package net.minecraft.util;

import java.util.Random;

/** A seeded random number source. */
public class RandomSource extends Random {
    private RandomSource(long seed) {
        super(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }
}
