// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.StructureStart): one generated structure instance.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** One structure in the world: its kind, the chunk it starts in, and its pieces. No pieces means invalid. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private final BoundingBox boundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
        this.boundingBox = BoundingBox.encapsulatingBoxes(this.pieces.stream().map(StructurePiece::getBoundingBox).toList())
                .orElse(new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(),
                        chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()));
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    @Override
    public String toString() {
        return "StructureStart{chunk=" + chunkPos + ", pieces=" + pieces.size() + ", box=" + boundingBox + "}";
    }
}
