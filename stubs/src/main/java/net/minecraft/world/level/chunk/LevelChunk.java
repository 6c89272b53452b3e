// Stand-in for the host's API (net.minecraft.world.level.chunk.LevelChunk): a 16x16 column of the world, stored as edits over the base terrain.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * One chunk column. Only positions that differ from the generator's base terrain are stored, so
 * thousands of chunks stay small. Heightmaps read the same blocks, so they see every edit.
 */
public class LevelChunk implements StructureAccess {
    private final Level level;
    private final ChunkPos pos;
    private final ChunkGenerator generator;
    private final RandomState random;
    private final Long2ObjectOpenHashMap<BlockState> edits = new Long2ObjectOpenHashMap<>();
    /** Per column (x & 15) + 16 * (z & 15): the highest edited Y, or MIN_VALUE. */
    private final int[] highestEdit = new int[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> references = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos, ChunkGenerator generator, RandomState random) {
        this.level = level;
        this.pos = pos;
        this.generator = generator;
        this.random = random;
        Arrays.fill(highestEdit, Integer.MIN_VALUE);
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos blockPos) {
        if (level.isOutsideBuildHeight(blockPos.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState edited = edits.get(blockPos.asLong());
        return edited != null ? edited : generator.getBaseState(blockPos.getX(), blockPos.getY(), blockPos.getZ(), level, random);
    }

    /** Stores the state (an edit over the base terrain) and returns the previous one. */
    public BlockState setBlockState(BlockPos blockPos, BlockState state) {
        BlockState previous = getBlockState(blockPos);
        long key = blockPos.asLong();
        if (state == generator.getBaseState(blockPos.getX(), blockPos.getY(), blockPos.getZ(), level, random)) {
            edits.remove(key);
        } else {
            edits.put(key, state);
            int column = column(blockPos.getX(), blockPos.getZ());
            highestEdit[column] = Math.max(highestEdit[column], blockPos.getY());
        }
        return previous;
    }

    public BlockEntity getBlockEntity(BlockPos blockPos) {
        return blockEntities.get(blockPos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** Removes and returns the block entity at the position, or null. */
    public BlockEntity removeBlockEntity(BlockPos blockPos) {
        return blockEntities.remove(blockPos.immutable());
    }

    /** One above the highest block in the column that the heightmap kind counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(generator.getBaseTop(x, z, level, random), highestEdit[column(x, z)]);
        top = Math.min(top, level.getMaxBuildHeight() - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    /** Structure starts that begin in this chunk. */
    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(starts);
    }

    @Override
    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    @Override
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    @Override
    public LongSet getReferencesForStructure(Structure structure) {
        LongSet set = references.get(structure);
        return set == null ? new LongOpenHashSet() : set;
    }

    @Override
    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    @Override
    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(references);
    }

    private static int column(int x, int z) {
        return (x & 15) + 16 * (z & 15);
    }
}
