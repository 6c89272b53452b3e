// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.StructurePiece): one part of a structure, with its box.
package net.minecraft.world.level.levelgen.structure;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** One part of a structure start (a house, a square): its box and the blocks it puts into the world. */
public class StructurePiece {
    protected BoundingBox boundingBox;
    /** The piece's blocks by packed position (BlockPos.asLong). */
    private final Long2ObjectMap<BlockState> blocks;

    public StructurePiece(BoundingBox boundingBox, Long2ObjectMap<BlockState> blocks) {
        this.boundingBox = boundingBox;
        this.blocks = blocks;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Hands each block of this piece that lies in the chunk to the sink. */
    public void placeInChunk(ChunkPos chunk, BlockSink sink) {
        if (boundingBox.maxX() < chunk.getMinBlockX() || boundingBox.minX() > chunk.getMinBlockX() + 15
                || boundingBox.maxZ() < chunk.getMinBlockZ() || boundingBox.minZ() > chunk.getMinBlockZ() + 15) {
            return;
        }
        for (Long2ObjectMap.Entry<BlockState> entry : blocks.long2ObjectEntrySet()) {
            long packed = entry.getLongKey();
            if (BlockPos.getX(packed) >> 4 == chunk.x && BlockPos.getZ(packed) >> 4 == chunk.z) {
                sink.put(packed, entry.getValue());
            }
        }
    }

    /** Receives generated blocks by packed position. */
    @FunctionalInterface
    public interface BlockSink {
        void put(long packedPos, BlockState state);
    }
}
