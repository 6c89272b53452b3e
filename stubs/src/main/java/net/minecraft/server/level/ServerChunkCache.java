// Stand-in for the host's API (net.minecraft.server.level.ServerChunkCache): the server level's chunks, loaded on demand.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The chunks of a server level. A chunk is made (generated) the first time it is asked for and
 * then kept, so its edits survive unloading; "loaded" is a separate flag that getChunkNow and
 * hasChunk report.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LongSet loaded = new LongOpenHashSet();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.generatorState = new ChunkGeneratorStructureState(seed);
    }

    /** The chunk at FULL status; loads (and if new, generates) it when {@code load} is set, else null if not loaded. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        if (loaded.contains(key)) {
            return chunks.get(key);
        }
        if (!load) {
            return null;
        }
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z), generator, generatorState.randomState());
            chunks.put(key, chunk);
        }
        loaded.add(key);
        return chunk;
    }

    /** The chunk if it is loaded, else null; never loads. */
    public LevelChunk getChunkNow(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        return loaded.contains(key) ? chunks.get(key) : null;
    }

    public boolean hasChunk(int x, int z) {
        return loaded.contains(ChunkPos.asLong(x, z));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }
}
