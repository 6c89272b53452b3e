// Stand-in for the host's API (net.minecraft.world.level.Level): a world's blocks, block entities and clock.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A world: blocks live in chunks, reading a block loads its chunk. Build height is -64..319, sea
 * level 63. setBlock keeps block entities in step with the states that carry them.
 */
public abstract class Level implements BlockGetter, LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    public int getSeaLevel() {
        return ChunkGenerator.SEA_LEVEL;
    }

    /** The chunk, loaded (and generated if new) when it is not. */
    public abstract LevelChunk getChunk(int x, int z);

    /** Whether the chunk is loaded; never loads it. */
    public abstract boolean hasChunk(int x, int z);

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return null;
        }
        return getChunkAt(pos).getBlockEntity(pos);
    }

    /**
     * Puts the state at the position. Returns false when the position is outside the build height
     * or already holds that state. A block entity is kept when the new state wants one of the same
     * type, made when it wants one, and removed when it wants none.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.getBlockState(pos);
        if (previous == state) {
            return false;
        }
        BlockPos at = pos.immutable();
        chunk.setBlockState(at, state);
        BlockEntity existing = chunk.getBlockEntity(at);
        BlockEntity wanted = state.getBlock().newBlockEntity(at, state);
        if (existing != null && wanted != null && existing.getType() == wanted.getType()) {
            existing.setBlockState(state);
            return true;
        }
        if (existing != null) {
            chunk.removeBlockEntity(at);
            existing.setRemoved();
        }
        if (wanted != null) {
            wanted.setLevel(this);
            chunk.setBlockEntity(wanted);
        }
        return true;
    }

    /** Replaces the block with air. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The heightmap value at the column: one above the highest block the kind counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)).getHeight(type, x, z);
    }

    /** True when no block other than air stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }
}
