/*
 * Gives the top motion-blocking height, ignoring leaves, of a block column, reading the live
 * heightmap when its chunk is loaded.
 */
package fun.lzy1.c1.solve;

import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RouteHeightSampler {
    private RouteHeightSampler() {}

    public static int surface(ServerLevel level, int x, int z) {
        if (level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        }
        // For an unloaded chunk, the chunk generator predicts the base height from the level's
        // random state instead, so no chunk is loaded to answer.
        return level.getChunkSource().getGenerator().getBaseHeight(
                x,
                z,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                level,
                Objects.requireNonNull(level.getChunkSource().getGeneratorState().randomState()));
    }
}
