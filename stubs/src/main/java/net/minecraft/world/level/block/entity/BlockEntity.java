// Stand-in for the host's API (net.minecraft.world.level.block.entity.BlockEntity): extra data attached to one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data that lives with a block at one position; the level makes and drops it with the block. */
public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    private Level level;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Called by the level when the block at this position changes state but keeps this entity. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Called by the level when the block entity leaves the world. */
    public void setRemoved() {
        this.removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** The entity's data for its chunk's stored form (the position is stored by the chunk). */
    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    /** Takes back the data written by {@link #saveWithoutMetadata}. */
    public void loadWithComponents(CompoundTag tag) {
        loadAdditional(tag);
    }

    /** Kinds that carry data write it here; a plain block entity has none. */
    protected void saveAdditional(CompoundTag tag) {
    }

    /** Kinds that carry data read it here; a plain block entity has none. */
    protected void loadAdditional(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " at " + worldPosition.toShortString() + "}";
    }
}
