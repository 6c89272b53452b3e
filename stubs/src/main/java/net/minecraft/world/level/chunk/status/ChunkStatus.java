// Stand-in for the host's API (net.minecraft.world.level.chunk.status.ChunkStatus): how far a chunk has been generated.
package net.minecraft.world.level.chunk.status;

/** Generation stage of a chunk. Chunks here are generated in one step, so FULL is the only stage. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
