// Stand-in for the host's API (net.minecraft.world.level.levelgen.Heightmap): kinds of "highest block" per column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/** Heightmaps: per column, the Y just above the highest block that the kind counts. */
public final class Heightmap {
    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE(state -> !state.isAir()),
        /** Blocks that stop movement, and fluids; leaves do not count. */
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        /** Whether a block in this state counts for the heightmap. */
        public Predicate<BlockState> isOpaque() {
            return counts;
        }
    }
}
