/*
 * Tests whether chunks, blocks and planned rail edges fall inside a square of chunks centred on
 * the level's shared spawn, with the half-width read from config on every call. Edge tests first
 * check both anchors' positions, then the bounding boxes of each straight run and of each curve
 * widened by the curve radius.
 */
package fun.lzy1.c1.plan;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Zone geometrique autour du spawn, en chunks, utilisee pour la generation bloquante. */
public final class SpawnRadius {
    private SpawnRadius() {}

    public static BlockPos spawn(ServerLevel level) {
        return level.getSharedSpawnPos();
    }

    public static int radiusChunks() {
        return Config.BLOCKING_GENERATION_RADIUS_CHUNKS.get();
    }

    /**
     * The test is a square, not a circle: both axis distances must be within the radius. The >> 4
     * shift floors, so negative blocks map correctly, e.g. x = -1 falls in chunk -1. With spawn x
     * = 100 (chunk 6) and radius 2, chunks 4 to 8 pass.
     */
    public static boolean containsChunk(ServerLevel level, int chunkX, int chunkZ) {
        BlockPos spawn = spawn(level);
        int spawnChunkX = spawn.getX() >> 4;
        int spawnChunkZ = spawn.getZ() >> 4;
        return Math.abs(chunkX - spawnChunkX) <= radiusChunks()
                && Math.abs(chunkZ - spawnChunkZ) <= radiusChunks();
    }

    public static boolean containsBlock(ServerLevel level, BlockPos pos) {
        return containsChunk(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * An edge counts when either anchor lies inside, or when any run or curve box overlaps the
     * square's block bounds. With spawn chunk 6 and radius 2, minX = 4 << 4 = 64 and maxX = (9 <<
     * 4) - 1 = 143, so the bounds cover whole chunks inclusively.
     */
    public static boolean edgeTouchesSpawnRadius(ServerLevel level, RailwaySavedData data, RailEdge edge) {
        if (touchesSpawnRadius(level, data, edge.from())) return true;
        if (touchesSpawnRadius(level, data, edge.to())) return true;
        var plan = edge.plan();
        if (plan == null) return false;
        var spawn = spawn(level);
        int radius = radiusChunks();
        int minX = ((spawn.getX() >> 4) - radius) << 4;
        int maxX = ((((spawn.getX() >> 4) + radius + 1) << 4)) - 1;
        int minZ = ((spawn.getZ() >> 4) - radius) << 4;
        int maxZ = ((((spawn.getZ() >> 4) + radius + 1) << 4)) - 1;
        for (var run : plan.runs()) {
            if (intersects(minX, maxX, minZ, maxZ, Math.min(run.start().getX(), run.end().getX()),
                    Math.max(run.start().getX(), run.end().getX()), Math.min(run.start().getZ(), run.end().getZ()),
                    Math.max(run.start().getZ(), run.end().getZ()))) return true;
        }
        // Curve boxes are widened on every side by the configured curve radius, since the curved
        // track can bulge past its two endpoints.
        int curveMargin = Config.CURVE_RADIUS.get();
        for (var curve : plan.curves()) {
            if (intersects(minX, maxX, minZ, maxZ,
                    Math.min(curve.first().getX(), curve.second().getX()) - curveMargin,
                    Math.max(curve.first().getX(), curve.second().getX()) + curveMargin,
                    Math.min(curve.first().getZ(), curve.second().getZ()) - curveMargin,
                    Math.max(curve.first().getZ(), curve.second().getZ()) + curveMargin)) return true;
        }
        return false;
    }

    /**
     * Inclusive overlap of two axis-aligned rectangles; boxes that only share a border line still
     * count.
     */
    private static boolean intersects(int firstMinX, int firstMaxX, int firstMinZ, int firstMaxZ,
                                      int secondMinX, int secondMaxX, int secondMinZ, int secondMaxZ) {
        return firstMinX <= secondMaxX && firstMaxX >= secondMinX
                && firstMinZ <= secondMaxZ && firstMaxZ >= secondMinZ;
    }

    /**
     * An anchor id that is not stored yields false rather than an error.
     */
    private static boolean touchesSpawnRadius(ServerLevel level, RailwaySavedData data, UUID anchorId) {
        return data.anchor(anchorId)
                .map(RailAnchor::pos)
                .map(pos -> containsBlock(level, pos))
                .orElse(false);
    }
}
