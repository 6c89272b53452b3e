// Stand-in for the host's API (net.minecraft.world.level.chunk.LevelChunk): a 16x16 column of the world, stored as edits over the generated terrain.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * One chunk column, generated in one step when first asked for: the terrain is kept as its 256
 * column tops; trees and the blocks of village pieces reaching into it are stored as generated
 * blocks over the terrain; the village starting here is recorded, and every village reaching
 * into it is referenced. Later changes are stored as edits over all that, so thousands of chunks
 * stay small. Heightmaps read the same blocks, so they see every edit.
 */
public class LevelChunk implements StructureAccess {
    private static final long TREE_SALT = 0x7EE5_0F_0A4BL;
    /** Chance per mille that a dry grass column grows a tree. */
    private static final int TREES_PER_MILLE = 4;

    private final Level level;
    private final ChunkPos pos;
    private final int[] terrainTop = new int[256];
    private final Long2ObjectOpenHashMap<BlockState> generated = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockState> edits = new Long2ObjectOpenHashMap<>();
    /** Per column (x & 15) + 16 * (z & 15): the highest generated / edited Y, or MIN_VALUE. */
    private final int[] highestGenerated = new int[256];
    private final int[] highestEdit = new int[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> references = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos, ChunkGenerator generator, ChunkGeneratorStructureState structures) {
        this.level = level;
        this.pos = pos;
        Arrays.fill(highestGenerated, Integer.MIN_VALUE);
        Arrays.fill(highestEdit, Integer.MIN_VALUE);
        RandomState random = structures.randomState();
        for (int i = 0; i < 256; i++) {
            terrainTop[i] = generator.terrainTop(pos.getMinBlockX() + (i & 15), pos.getMinBlockZ() + (i >> 4), level, random);
        }
        List<StructureStart> villages = structures.villagesReaching(pos);
        for (StructureStart village : villages) {
            addReferenceForStructure(village.getStructure(), village.getChunkPos().toLong());
            if (village.getChunkPos().equals(pos)) {
                setStartForStructure(village.getStructure(), village);
            }
            for (StructurePiece piece : village.getPieces()) {
                piece.placeInChunk(pos, this::putGenerated);
            }
        }
        growTrees(generator, random, villages);
    }

    /** Trees whose trunk stands within two blocks of this chunk, kept three blocks clear of villages. */
    private void growTrees(ChunkGenerator generator, RandomState random, List<StructureStart> villages) {
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        for (int x = minX - 2; x <= minX + 17; x++) {
            for (int z = minZ - 2; z <= minZ + 17; z++) {
                long hash = ChunkGenerator.hash(random.seed() ^ TREE_SALT, x, z);
                if (Math.floorMod(hash, 1000L) >= TREES_PER_MILLE || nearVillage(villages, x, z)) {
                    continue;
                }
                boolean inside = x >> 4 == pos.x && z >> 4 == pos.z;
                int ground = inside ? terrainTop[column(x, z)] : generator.terrainTop(x, z, level, random);
                if (ground <= ChunkGenerator.SEA_LEVEL + 1) {
                    continue;
                }
                int trunkTop = ground + 4 + (int) Math.floorMod(hash >>> 20, 3L);
                for (int y = trunkTop - 1; y <= trunkTop + 1; y++) {
                    int radius = y == trunkTop + 1 ? 1 : 2;
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if (Math.abs(dx) == radius && Math.abs(dz) == radius && (radius == 1 || y == trunkTop)) {
                                continue;
                            }
                            putGeneratedIfInside(x + dx, y, z + dz, Blocks.OAK_LEAVES.defaultBlockState(), false);
                        }
                    }
                }
                for (int y = ground + 1; y <= trunkTop; y++) {
                    putGeneratedIfInside(x, y, z, Blocks.OAK_LOG.defaultBlockState(), true);
                }
            }
        }
    }

    private static boolean nearVillage(List<StructureStart> villages, int x, int z) {
        for (StructureStart village : villages) {
            for (StructurePiece piece : village.getPieces()) {
                var box = piece.getBoundingBox();
                if (x >= box.minX() - 3 && x <= box.maxX() + 3 && z >= box.minZ() - 3 && z <= box.maxZ() + 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void putGeneratedIfInside(int x, int y, int z, BlockState state, boolean replace) {
        if (x >> 4 != pos.x || z >> 4 != pos.z) {
            return;
        }
        long key = BlockPos.asLong(x, y, z);
        if (replace || !generated.containsKey(key)) {
            putGenerated(key, state);
        }
    }

    private void putGenerated(long packed, BlockState state) {
        generated.put(packed, state);
        int column = column(BlockPos.getX(packed), BlockPos.getZ(packed));
        highestGenerated[column] = Math.max(highestGenerated[column], BlockPos.getY(packed));
    }

    public BlockState getBlockState(BlockPos blockPos) {
        int y = blockPos.getY();
        if (level.isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        int column = column(blockPos.getX(), blockPos.getZ());
        if (y <= highestEdit[column]) {
            BlockState edited = edits.get(blockPos.asLong());
            if (edited != null) {
                return edited;
            }
        }
        return generatedState(blockPos, column);
    }

    /** The block as generated (terrain, trees, structures), before any edit. */
    private BlockState generatedState(BlockPos blockPos, int column) {
        if (blockPos.getY() <= highestGenerated[column]) {
            BlockState state = generated.get(blockPos.asLong());
            if (state != null) {
                return state;
            }
        }
        return ChunkGenerator.terrainState(blockPos.getY(), terrainTop[column], level);
    }

    /** Stores the state (an edit over the generated block) and returns the previous one. */
    public BlockState setBlockState(BlockPos blockPos, BlockState state) {
        BlockState previous = getBlockState(blockPos);
        long key = blockPos.asLong();
        int column = column(blockPos.getX(), blockPos.getZ());
        if (state == generatedState(blockPos, column)) {
            edits.remove(key);
        } else {
            edits.put(key, state);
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

    /**
     * The edits and block entities in their stored form (x, z, a palette of states, each edit's
     * position and palette index, each block entity's position and data), or null when there are
     * none: the chunk then generates the same again.
     */
    public CompoundTag save() {
        if (edits.isEmpty() && blockEntities.isEmpty()) {
            return null;
        }
        ListTag palette = new ListTag();
        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        long[] positions = new long[edits.size()];
        int[] states = new int[edits.size()];
        int i = 0;
        for (Long2ObjectMap.Entry<BlockState> edit : edits.long2ObjectEntrySet()) {
            positions[i] = edit.getLongKey();
            states[i++] = paletteIndex.computeIfAbsent(edit.getValue(), state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
        }
        ListTag entities = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            CompoundTag entry = blockEntity.saveWithoutMetadata();
            entry.putLong("Pos", blockEntity.getBlockPos().asLong());
            entities.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", pos.x);
        tag.putInt("Z", pos.z);
        tag.put("Palette", palette);
        tag.putLongArray("Positions", positions);
        tag.putIntArray("States", states);
        tag.put("BlockEntities", entities);
        return tag;
    }

    /**
     * Lays the stored edits over the freshly generated blocks and makes the stored block entities
     * (each from the state at its position) with their data. Returns the edited positions.
     */
    public List<BlockPos> load(CompoundTag tag) {
        ListTag paletteTag = tag.getList("Palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.readBlockState(paletteTag.getCompound(i));
        }
        long[] positions = tag.getLongArray("Positions");
        int[] states = tag.getIntArray("States");
        List<BlockPos> restored = new ArrayList<>(positions.length);
        for (int i = 0; i < positions.length; i++) {
            BlockPos at = BlockPos.of(positions[i]);
            setBlockState(at, palette[states[i]]);
            restored.add(at);
        }
        ListTag entities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.getCompound(i);
            BlockPos at = BlockPos.of(entry.getLong("Pos"));
            BlockState state = getBlockState(at);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(at, state);
            if (blockEntity == null) {
                throw new IllegalStateException("stored block entity at " + at.toShortString() + " but " + state + " has none");
            }
            blockEntity.setLevel(level);
            blockEntity.loadWithComponents(entry);
            setBlockEntity(blockEntity);
        }
        return restored;
    }

    /** One above the highest block in the column that the heightmap kind counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int column = column(x, z);
        int top = Math.max(Math.max(terrainTop[column], ChunkGenerator.SEA_LEVEL),
                Math.max(highestGenerated[column], highestEdit[column]));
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
