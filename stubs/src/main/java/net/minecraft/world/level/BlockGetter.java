// Stand-in for the host's API (net.minecraft.world.level.BlockGetter): read access to blocks and block entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** The block entity at the position, or null. */
    BlockEntity getBlockEntity(BlockPos pos);
}
