/*
 * Answers whether a block column lies within a clearance distance of a structure piece, looking
 * only at chunks already loaded. Queries are grouped into square cells whose side is half the
 * clearance, at least 4, and each cell's answer is cached per instance, so repeated questions near
 * one spot cost a single map lookup. A cache miss samples a grid of points around the cell centre.
 * For each sample it checks every structure start referenced there for a piece whose XZ box covers
 * the sample. probeCount reports how many point samples have run so far.
 */
package fun.lzy1.c1.solve;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

final class StructureAvoidance {
    private final ServerLevel level;
    /**
     * Maps a packed cell key to its answer; nothing here clears it, so it grows with each distinct
     * cell asked about.
     */
    private final Long2BooleanOpenHashMap cache = new Long2BooleanOpenHashMap();
    private int probes;

    StructureAvoidance(ServerLevel level) {
        this.level = level;
    }

    /**
     * Puts x in the high 32 bits and z in the low 32, masking z's sign bits so a negative z cannot
     * flip x's bits.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    boolean isNearStructure(int x, int z, int clearance) {
        // Example: clearance 20 gives quantum 10, so x 25 falls in cell 2, whose probe centre is
        // 2*10+5 = 25, and the search radius grows by one quantum to 30 so the whole cell is
        // covered.
        int quantum = Math.max(4, clearance / 2);
        int cellX = Math.floorDiv(x, quantum);
        int cellZ = Math.floorDiv(z, quantum);
        long key = pack(cellX, cellZ);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        boolean result = queryNear(cellX * quantum + quantum / 2, cellZ * quantum + quantum / 2, clearance + quantum);
        cache.put(key, result);
        return result;
    }

    private boolean queryNear(int x, int z, int clearance) {
        // Sampling goes from -clearance in steps that may overshoot the far edge (clearance 25,
        // step 12 stops at 23), so the four axis points at full clearance are checked afterwards.
        int step = Math.max(4, clearance / 2);
        for (int dx = -clearance; dx <= clearance; dx += step) {
            for (int dz = -clearance; dz <= clearance; dz += step) {
                if (containsStructurePiece(x + dx, z + dz)) {
                    return true;
                }
            }
        }
        return containsStructurePiece(x + clearance, z)
                || containsStructurePiece(x - clearance, z)
                || containsStructurePiece(x, z + clearance)
                || containsStructurePiece(x, z - clearance);
    }

    private boolean containsStructurePiece(int x, int z) {
        probes++;
        // Columns in unloaded chunks count as clear; getChunkNow returns null rather than loading
        // the chunk.
        if (level.getChunkSource().getChunkNow(Math.floorDiv(x, 16), Math.floorDiv(z, 16)) == null) {
            return false;
        }

        // Y is pinned to sea level because only the column's XZ matters for the reference lookup
        // and the box test below.
        BlockPos pos = new BlockPos(x, level.getSeaLevel(), z);
        StructureManager manager = level.structureManager();
        if (!manager.hasAnyStructureAt(pos)) {
            return false;
        }

        Map<Structure, LongSet> structures = manager.getAllStructuresAt(pos);
        for (Map.Entry<Structure, LongSet> entry : structures.entrySet()) {
            LongIterator iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                long reference = iterator.nextLong();
                // Each long is a chunk position holding a structure start; starts whose chunk is
                // not loaded are skipped.
                ChunkPos chunkPos = new ChunkPos(reference);
                LevelChunk referencedChunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                if (referencedChunk == null) {
                    continue;
                }

                StructureStart start = manager.getStartForStructure(
                        Objects.requireNonNull(SectionPos.of(chunkPos, level.getMinSection())),
                        Objects.requireNonNull(entry.getKey()),
                        referencedChunk);
                if (start == null || !start.isValid()) {
                    continue;
                }

                for (StructurePiece piece : start.getPieces()) {
                    BoundingBox box = piece.getBoundingBox();
                    // Only the XZ extent of the box is tested, so a piece at any height counts.
                    if (x >= box.minX()
                            && x <= box.maxX()
                            && z >= box.minZ()
                            && z <= box.maxZ()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    int probeCount() {
        return probes;
    }
}
