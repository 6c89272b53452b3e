/*
 * Counts block writes that pass through setBlock, which forwards to ServerLevel.setBlock and
 * returns its result. The counter grows without limit until reset, which only code in this package
 * can call.
 */
package fun.lzy1.c1.materialize;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class RailwayWorldEditMetrics {
    private static long setBlockCalls;

    private RailwayWorldEditMetrics() {
    }

    public static boolean setBlock(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            int flags) {
        setBlockCalls++;
        return level.setBlock(pos, state, flags);
    }

    public static long setBlockCalls() {
        return setBlockCalls;
    }

    static void reset() {
        setBlockCalls = 0L;
    }
}
