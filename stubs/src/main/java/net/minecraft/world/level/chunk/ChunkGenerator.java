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
 * The base terrain, from the seed alone: smooth hills from three octaves of value noise, water up
 * to sea level in the low spots, sand at and below the shore, grass over three layers of dirt
 * elsewhere, stone below, bedrock at the bottom. Chunks cache the column tops; getBaseHeight
 * answers from the same function without making a chunk. Trees and structures are added by the
 * chunk on top of this.
 */
public class ChunkGenerator {
    public static final int SEA_LEVEL = 63;
    private static final int BASE_HEIGHT = 74;

    private final Holder<Biome> plains = Holder.direct(Biome.PLAINS);

    public Holder<Biome> getBiome(int x, int y, int z) {
        return plains;
    }

    /** The Y of the highest terrain block (not water) in the column. */
    public int terrainTop(int x, int z, LevelHeightAccessor level, RandomState random) {
        long seed = random.seed();
        double height = BASE_HEIGHT
                + 16.0 * noise(seed, x / 160.0, z / 160.0)
                + 6.0 * noise(seed + 1, x / 48.0, z / 48.0)
                + 2.0 * noise(seed + 2, x / 16.0, z / 16.0);
        return Math.max(level.getMinBuildHeight() + 8, Math.min(level.getMaxBuildHeight() - 32, (int) Math.floor(height)));
    }

    /** The terrain state at height y of a column whose terrain top is {@code top}. */
    public static BlockState terrainState(int y, int top, LevelHeightAccessor level) {
        if (level.isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (y == level.getMinBuildHeight()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y > top) {
            return y <= SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (y < top - 3) {
            return Blocks.STONE.defaultBlockState();
        }
        if (top <= SEA_LEVEL + 1) {
            return Blocks.SAND.defaultBlockState();
        }
        return y == top ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
    }

    /** The heightmap value the base terrain alone gives: one above its highest counted block. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int top = terrainTop(x, z, level, random);
        for (int y = Math.max(top, SEA_LEVEL); y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(terrainState(y, top, level))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    /** Smooth value noise in [-1, 1]: random values on the integer lattice, blended with smoothstep. */
    private static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(fx, lattice(seed, x0, z0), lattice(seed, x0 + 1, z0));
        double bottom = lerp(fx, lattice(seed, x0, z0 + 1), lattice(seed, x0 + 1, z0 + 1));
        return lerp(fz, top, bottom);
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double lattice(long seed, int x, int z) {
        return (hash(seed, x, z) >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /** A well-mixed 64-bit hash of a seed and a lattice point (SplitMix64 finaliser). */
    public static long hash(long seed, int x, int z) {
        long value = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
