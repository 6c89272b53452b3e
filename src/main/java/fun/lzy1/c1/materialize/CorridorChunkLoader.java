/*
 * Synchronously loads every chunk covering a rectangular block area to FULL status, either around
 * a from/to pair widened by a config-driven margin or as a square around a centre. Block bounds
 * become chunk coordinates, are deduplicated in a set of packed longs, and are then loaded one at
 * a time. While initial generation is active, loading progress is reported periodically.
 */
package fun.lzy1.c1.materialize;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.mixin.server.MinecraftServerAccessor;
import fun.lzy1.c1.server.InitialGenerationStatus;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class CorridorChunkLoader {

    private CorridorChunkLoader() {
    }

    /**
     * The rectangle is the bounding box of the two positions, expanded by the margin on every
     * side.
     */
    public static void ensureCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        int margin = corridorMargin();
        LongSet chunks = new LongOpenHashSet();
        collectChunks(chunks,
                Math.min(from.getX(), to.getX()) - margin, Math.max(from.getX(), to.getX()) + margin,
                Math.min(from.getZ(), to.getZ()) - margin, Math.max(from.getZ(), to.getZ()) + margin);
        loadFullChunks(level, chunks);
    }

    /**
     * The covered area is a square of side 2*radiusBlocks+1 blocks, not a circle.
     */
    public static void ensureAround(ServerLevel level, BlockPos center, int radiusBlocks) {
        LongSet chunks = new LongOpenHashSet();
        collectChunks(chunks,
                center.getX() - radiusBlocks, center.getX() + radiusBlocks,
                center.getZ() - radiusBlocks, center.getZ() + radiusBlocks);
        loadFullChunks(level, chunks);
    }

    private static int corridorMargin() {
        // The margin is at least 128 blocks. For example, clearance 8, curve radius 16 and half
        // width 4 give 32+64+8=104, which is raised to 128.
        return Math.max(128, Config.STRUCTURE_CLEARANCE.get() * 4
                + Config.CURVE_RADIUS.get() * 4
                + Config.CORRIDOR_HALF_WIDTH.get() * 2);
    }

    private static void collectChunks(LongSet chunks, int minX, int maxX, int minZ, int maxZ) {
        // floorDiv rounds toward negative infinity, so block -1 falls in chunk -1 rather than
        // chunk 0.
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                chunks.add(packChunk(cx, cz));
            }
        }
    }

    private static void loadFullChunks(ServerLevel level, LongSet chunks) {
        ServerChunkCache cache = level.getChunkSource();
        MinecraftServer server = level.getServer();
        int total = chunks.size();
        int loaded = 0;
        // Iteration follows the hash set's order, not a spatial sweep.
        for (LongIterator iterator = chunks.iterator(); iterator.hasNext(); ) {
            long packed = iterator.nextLong();
            loaded++;
            // Progress updates are sent only for the first chunk, every 32nd chunk and the last
            // one, which limits status traffic.
            if (InitialGenerationStatus.active()
                    && (loaded == 1 || loaded % 32 == 0 || loaded == total)) {
                InitialGenerationStatus.phase(InitialGenerationStatus.Phase.LOADING);
                InitialGenerationStatus.progress(loaded, total,
                        "gui.automaticrailwaygeneration.initial_generation.detail.station_chunks",
                        loaded, total, chunkX(packed), chunkZ(packed));
            }
            // Passing true requests a load, so this call blocks until the chunk reaches FULL.
            cache.getChunk(chunkX(packed), chunkZ(packed), ChunkStatus.FULL, true);
            // Move the next tick deadline to now so the blocking load is not followed by catch-up ticks
            ((MinecraftServerAccessor) server).automaticrailwaygeneration$setNextTickTimeNanos(Util.getNanos());
        }
    }

    private static long packChunk(int x, int z) {
        // x occupies the high 32 bits. z is masked so that a negative z does not sign-extend and
        // corrupt x's bits. For example, x=-1, z=-2 stores 0xFFFFFFFF in the high half and
        // 0xFFFFFFFE in the low half.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private static int chunkX(long packed) {
        // The arithmetic shift restores a negative x from the high half.
        return (int) (packed >> 32);
    }

    private static int chunkZ(long packed) {
        // Truncating to int keeps the low 32 bits, which recovers z including its sign.
        return (int) packed;
    }
}
