// Stand-in for the host's API (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): the generator's seeded state for a level.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The seeded state a level's generator works from, and where its villages are: a random spread
 * with one candidate per region of REGION_CHUNKS x REGION_CHUNKS chunks, its start chunk drawn
 * from the seed at least SEPARATION_CHUNKS away from the next region's. A candidate on dry land
 * becomes a village: a square (the start piece) and three to eight houses around it, each on the
 * ground at its own centre. Villages are worked out from the seed alone, once per region.
 */
public final class ChunkGeneratorStructureState {
    public static final int REGION_CHUNKS = 34;
    private static final int SEPARATION_CHUNKS = 8;
    /** How far (in chunks) a village's pieces may reach from its start chunk. */
    private static final int MAX_REACH_CHUNKS = 2;
    private static final long VILLAGE_SALT = 0x5EED_7111_A6E5L;
    private static final int[][] HOUSE_SLOTS = {
            {18, 0}, {13, 13}, {0, 18}, {-13, 13}, {-18, 0}, {-13, -13}, {0, -18}, {13, -13}};

    private final long levelSeed;
    private final RandomState randomState;
    private final ChunkGenerator generator;
    private final LevelHeightAccessor heights;
    private final Structure village;
    private final Long2ObjectOpenHashMap<StructureStart> villageByRegion = new Long2ObjectOpenHashMap<>();

    public ChunkGeneratorStructureState(long levelSeed, ChunkGenerator generator, LevelHeightAccessor heights, Structure village) {
        this.levelSeed = levelSeed;
        this.randomState = new RandomState(levelSeed);
        this.generator = generator;
        this.heights = heights;
        this.village = village;
    }

    public RandomState randomState() {
        return randomState;
    }

    public Structure village() {
        return village;
    }

    /** The village of a region, or INVALID_START when its candidate chunk is not on dry land. */
    public StructureStart villageInRegion(int regionX, int regionZ) {
        long key = ChunkPos.asLong(regionX, regionZ);
        StructureStart start = villageByRegion.get(key);
        if (start == null) {
            start = makeVillage(regionX, regionZ);
            villageByRegion.put(key, start);
        }
        return start;
    }

    /** The villages whose pieces may reach into the chunk. */
    public List<StructureStart> villagesReaching(ChunkPos chunk) {
        List<StructureStart> result = new ArrayList<>(1);
        int minRegionX = Math.floorDiv(chunk.x - MAX_REACH_CHUNKS, REGION_CHUNKS);
        int maxRegionX = Math.floorDiv(chunk.x + MAX_REACH_CHUNKS, REGION_CHUNKS);
        int minRegionZ = Math.floorDiv(chunk.z - MAX_REACH_CHUNKS, REGION_CHUNKS);
        int maxRegionZ = Math.floorDiv(chunk.z + MAX_REACH_CHUNKS, REGION_CHUNKS);
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                StructureStart start = villageInRegion(regionX, regionZ);
                BoundingBox box = start.getBoundingBox();
                if (start.isValid() && box.maxX() >= chunk.getMinBlockX() && box.minX() <= chunk.getMinBlockX() + 15
                        && box.maxZ() >= chunk.getMinBlockZ() && box.minZ() <= chunk.getMinBlockZ() + 15) {
                    result.add(start);
                }
            }
        }
        return result;
    }

    private StructureStart makeVillage(int regionX, int regionZ) {
        long random = ChunkGenerator.hash(levelSeed ^ VILLAGE_SALT, regionX, regionZ);
        int spread = REGION_CHUNKS - SEPARATION_CHUNKS;
        ChunkPos startChunk = new ChunkPos(regionX * REGION_CHUNKS + (int) Math.floorMod(random, (long) spread),
                regionZ * REGION_CHUNKS + (int) Math.floorMod(random >>> 20, (long) spread));
        int centerX = startChunk.getMinBlockX() + 8;
        int centerZ = startChunk.getMinBlockZ() + 8;
        if (top(centerX, centerZ) <= ChunkGenerator.SEA_LEVEL + 1) {
            return StructureStart.INVALID_START;
        }
        List<StructurePiece> pieces = new ArrayList<>();
        pieces.add(square(centerX, centerZ));
        int chosen = 0;
        for (int slot = 0; slot < HOUSE_SLOTS.length; slot++) {
            if ((random >>> (40 + slot) & 1L) != 0 || (chosen < 3 && HOUSE_SLOTS.length - slot <= 3 - chosen)) {
                int jitterX = (int) Math.floorMod(random >>> (48 + slot), 5L) - 2;
                int jitterZ = (int) Math.floorMod(random >>> (52 + slot), 5L) - 2;
                StructurePiece house = house(centerX + HOUSE_SLOTS[slot][0] + jitterX,
                        centerZ + HOUSE_SLOTS[slot][1] + jitterZ, HOUSE_SLOTS[slot]);
                if (house != null) {
                    pieces.add(house);
                    chosen++;
                }
            }
        }
        return new StructureStart(village, startChunk, pieces);
    }

    /** The start piece: a 7x7 cobblestone square with a post in the middle. */
    private StructurePiece square(int centerX, int centerZ) {
        int floor = top(centerX, centerZ);
        PieceBuilder piece = new PieceBuilder();
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                piece.ground(x, z, floor);
                piece.put(x, floor, z, Blocks.COBBLESTONE.defaultBlockState());
            }
        }
        for (int y = floor + 1; y <= floor + 3; y++) {
            piece.put(centerX, y, centerZ, Blocks.COBBLESTONE.defaultBlockState());
        }
        return piece.build();
    }

    /**
     * A 7x7 house centred at (centerX, centerZ): cobblestone floor on a foundation, plank walls
     * with log corners and glass windows, a doorway facing the square, a plank roof. None in water.
     */
    private StructurePiece house(int centerX, int centerZ, int[] slot) {
        int floor = top(centerX, centerZ);
        if (floor <= ChunkGenerator.SEA_LEVEL) {
            return null;
        }
        // The doorway is in the wall that faces the square.
        int doorX = Math.abs(slot[0]) >= Math.abs(slot[1]) ? centerX - 3 * Integer.signum(slot[0]) : centerX;
        int doorZ = Math.abs(slot[0]) >= Math.abs(slot[1]) ? centerZ : centerZ - 3 * Integer.signum(slot[1]);
        PieceBuilder piece = new PieceBuilder();
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                piece.ground(x, z, floor);
                piece.put(x, floor, z, Blocks.COBBLESTONE.defaultBlockState());
                piece.put(x, floor + 4, z, Blocks.OAK_PLANKS.defaultBlockState());
                boolean edgeX = Math.abs(x - centerX) == 3;
                boolean edgeZ = Math.abs(z - centerZ) == 3;
                for (int y = floor + 1; y <= floor + 3; y++) {
                    BlockState state = Blocks.AIR.defaultBlockState();
                    if (edgeX && edgeZ) {
                        state = Blocks.OAK_LOG.defaultBlockState();
                    } else if (edgeX || edgeZ) {
                        boolean door = x == doorX && z == doorZ && y <= floor + 2;
                        boolean window = y == floor + 2 && (edgeX ? z == centerZ : x == centerX);
                        state = door ? Blocks.AIR.defaultBlockState()
                                : window ? Blocks.GLASS.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
                    }
                    piece.put(x, y, z, state);
                }
            }
        }
        return piece.build();
    }

    private int top(int x, int z) {
        return generator.terrainTop(x, z, heights, randomState);
    }

    /** Collects a piece's blocks and grows its box around them. */
    private final class PieceBuilder {
        private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        private int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        private int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        void put(int x, int y, int z, BlockState state) {
            blocks.put(BlockPos.asLong(x, y, z), state);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        /** Levels the column to the floor: fills cobblestone up from lower ground, clears higher ground. */
        void ground(int x, int z, int floor) {
            int terrain = top(x, z);
            for (int y = terrain + 1; y < floor; y++) {
                put(x, y, z, Blocks.COBBLESTONE.defaultBlockState());
            }
            for (int y = floor + 1; y <= terrain; y++) {
                put(x, y, z, Blocks.AIR.defaultBlockState());
            }
        }

        StructurePiece build() {
            Long2ObjectMap<BlockState> copy = new Long2ObjectOpenHashMap<>(blocks);
            return new StructurePiece(new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ), copy);
        }
    }
}
