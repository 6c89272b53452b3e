// Stand-in for the track mod's API (com.simibubi.create.AllBlocks): the track mod's blocks, registered in BuiltInRegistries.BLOCK.
package com.simibubi.create;

import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AllBlocks {
    public static final BlockEntry<TrackBlock> TRACK = register("track",
            new TrackBlock(Block.Properties.of().strength(0.8F).notSturdy()));
    /** Placeholder blocks along a curve, so the space a curve passes through counts as taken. */
    public static final BlockEntry<Block> FAKE_TRACK = register("fake_track",
            new Block(Block.Properties.of().replaceable().noCollission()));

    private static <T extends Block> BlockEntry<T> register(String id, T block) {
        return new BlockEntry<>(BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath(Create.ID, id), block));
    }

    /** A registered block of the track mod. */
    public static final class BlockEntry<T extends Block> {
        private final T block;

        private BlockEntry(T block) {
            this.block = block;
        }

        public T get() {
            return block;
        }

        public BlockState getDefaultState() {
            return block.defaultBlockState();
        }

        /** Whether the state is of this block. */
        public boolean has(BlockState state) {
            return state.is(block);
        }
    }
}
