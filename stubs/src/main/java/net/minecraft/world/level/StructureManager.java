// Stand-in for the host's API (net.minecraft.world.level.StructureManager): finds the structures recorded in a level's chunks.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Structure lookups by position. Each chunk lists, per structure, the start chunks of the
 * structures reaching into it; the starts themselves are stored in their start chunk.
 */
public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** Whether any structure reaches into the chunk holding the position. */
    public boolean hasAnyStructureAt(BlockPos pos) {
        return !chunkAt(pos).getAllReferences().isEmpty();
    }

    /** Per structure, the packed start-chunk positions of those reaching into the chunk at pos. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return chunkAt(pos).getAllReferences();
    }

    public StructureStart getStartForStructure(SectionPos section, Structure structure, StructureAccess access) {
        return access.getStartForStructure(structure);
    }

    /** A start of the structure whose overall box holds the position, else INVALID_START. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (LongIterator it = chunkAt(pos).getReferencesForStructure(structure).iterator(); it.hasNext(); ) {
            StructureStart start = startIn(it.nextLong(), structure);
            if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /** A start of a tagged structure with a piece holding the position, else INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, holder -> holder.is(tag));
    }

    /** A start of a matching structure with a piece holding the position, else INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, LongSet> entry : chunkAt(pos).getAllReferences().entrySet()) {
            if (!predicate.test(registry.wrapAsHolder(entry.getKey()))) {
                continue;
            }
            for (LongIterator it = entry.getValue().iterator(); it.hasNext(); ) {
                StructureStart start = startIn(it.nextLong(), entry.getKey());
                if (start == null || !start.isValid() || !start.getBoundingBox().isInside(pos)) {
                    continue;
                }
                for (StructurePiece piece : start.getPieces()) {
                    if (piece.getBoundingBox().isInside(pos)) {
                        return start;
                    }
                }
            }
        }
        return StructureStart.INVALID_START;
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return level.getChunkAt(pos);
    }

    private StructureStart startIn(long packedChunk, Structure structure) {
        ChunkPos chunk = new ChunkPos(packedChunk);
        return level.getChunk(chunk.x, chunk.z).getStartForStructure(structure);
    }
}
