// Stand-in for the host's API (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): the generator's seeded state for a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

/** The seeded state a level's generator works from. */
public final class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final RandomState randomState;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
        this.randomState = new RandomState(levelSeed);
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
