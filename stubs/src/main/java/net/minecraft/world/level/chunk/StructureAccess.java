// Stand-in for the host's API (net.minecraft.world.level.chunk.StructureAccess): a chunk's structure starts and references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Structure bookkeeping of a chunk: the starts that begin in it, and for each structure the packed
 * chunk positions (ChunkPos.toLong) of the starts whose pieces reach into it.
 */
public interface StructureAccess {
    /** The start of the structure that begins in this chunk, or null. */
    StructureStart getStartForStructure(Structure structure);

    void setStartForStructure(Structure structure, StructureStart start);

    LongSet getReferencesForStructure(Structure structure);

    void addReferenceForStructure(Structure structure, long startChunk);

    Map<Structure, LongSet> getAllReferences();
}
