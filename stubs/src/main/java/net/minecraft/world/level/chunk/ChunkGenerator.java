// Stand-in for the host's API (net.minecraft.world.level.chunk.ChunkGenerator): the base terrain of a level, readable without loading chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The base terrain: one block state per position, from the seed alone. Chunks read it for every
 * position they hold no edit for, and getBaseHeight answers from it without making a chunk.
 * For now the terrain is level ground: bedrock, stone, three layers of dirt, grass at SURFACE_Y.
 */
public class ChunkGenerator {
    public static final int SURFACE_Y = 64;

    private final Holder<Biome> plains = Holder.direct(Biome.PLAINS);

    public Holder<Biome> getBiome(int x, int y, int z) {
        return plains;
    }

    /** The Y of the highest non-air base block in the column. */
    public int getBaseTop(int x, int z, LevelHeightAccessor level, RandomState random) {
        return SURFACE_Y;
    }

    public BlockState getBaseState(int x, int y, int z, LevelHeightAccessor level, RandomState random) {
        int top = getBaseTop(x, z, level, random);
        if (level.isOutsideBuildHeight(y) || y > top) {
            return Blocks.AIR.defaultBlockState();
        }
        if (y == level.getMinBuildHeight()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y == top) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        return y >= top - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /** The heightmap value the base terrain alone gives: one above its highest counted block. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = getBaseTop(x, z, level, random); y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBaseState(x, y, z, level, random))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }
}
