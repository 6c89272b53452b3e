// Stand-in for the host's API (net.minecraft.server.level.ServerChunkCache): the server level's chunks, loaded on demand.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The loaded chunks of a server level. A chunk is generated (to FULL) and loaded the first time it
 * is asked for with {@code load} set, and then stays loaded with its edits; every tick the chunks
 * within the view distance of each player are loaded. getChunkNow and hasChunk never load. The
 * chunks' edits and block entities are written to one file and read back, all at once, when the
 * level loads.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    private long lastKey = Long.MIN_VALUE;
    private LevelChunk lastChunk;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.generatorState = generatorState;
    }

    /** The chunk at FULL status; loads (and if new, generates) it when {@code load} is set, else null if not loaded. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        if (key == lastKey) {
            return lastChunk;
        }
        LevelChunk chunk = loaded.get(key);
        if (chunk == null) {
            if (!load) {
                return null;
            }
            chunk = new LevelChunk(level, new ChunkPos(x, z), generator, generatorState);
            loaded.put(key, chunk);
        }
        lastKey = key;
        lastChunk = chunk;
        return chunk;
    }

    /** The chunk if it is loaded, else null; never loads. */
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    /** Loads the chunks within the view distance (a square of chunks) around every player. */
    public void tick() {
        int radius = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                for (int z = center.z - radius; z <= center.z + radius; z++) {
                    getChunk(x, z, ChunkStatus.FULL, true);
                }
            }
        }
    }

    /** Writes every loaded chunk that holds edits or block entities to the file (gzip NBT). */
    public void save(Path file) {
        ListTag chunks = new ListTag();
        for (LevelChunk chunk : loaded.values()) {
            CompoundTag tag = chunk.save();
            if (tag != null) {
                chunks.add(tag);
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("Chunks", chunks);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write chunks " + file, e);
        }
    }

    /**
     * Loads (generating) every chunk stored in the file and lays its stored edits and block
     * entities over it. Returns the edited positions; none when there is no file.
     */
    public List<BlockPos> load(Path file) {
        List<BlockPos> restored = new ArrayList<>();
        if (!Files.exists(file)) {
            return restored;
        }
        ListTag chunks;
        try {
            chunks = NbtIo.readCompressed(file).getList("Chunks", Tag.TAG_COMPOUND);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chunks " + file, e);
        }
        for (int i = 0; i < chunks.size(); i++) {
            CompoundTag tag = chunks.getCompound(i);
            restored.addAll(getChunk(tag.getInt("X"), tag.getInt("Z"), ChunkStatus.FULL, true).load(tag));
        }
        return restored;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }
}
