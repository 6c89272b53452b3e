/*
 * Checks the failure and retry path of an edge built tick by tick. An edge is given a one-run
 * straight plan with bedrock in the way. Level tick and materializer tick are called in turn until
 * the edge reports a retryable failure. The wall is then removed, and the test checks that the
 * edge stays failed up to the tick before its retry tick. After that it must finish, with every
 * planned piece placed as a Create track block.
 */
package fun.lzy1.c1.materialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A tick-built edge that fails waits for its retry tick, is then planned again and completes. */
class EdgeRetryTest {
    private static final int Y = 150;

    @TempDir
    Path world;

    @Test
    void edgeBlockedByBedrockWaitsForItsRetryTickAndIsBuiltOnceTheWayIsFree() {
        ServerLevel level = new MinecraftServer(world, 1L, 4).overworld();
        // A stone floor from x −8 to 72 carries the whole 64-block run.
        for (int x = -8; x <= 72; x++) {
            for (int z = -8; z <= 8; z++) {
                level.setBlock(new BlockPos(x, Y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        BlockPos start = new BlockPos(0, Y, 0);
        BlockPos end = new BlockPos(64, Y, 0);
        // The bedrock sits halfway along, one block above track level, inside the corridor that
        // must be cleared.
        BlockPos wall = new BlockPos(32, Y + 1, 0);
        level.setBlock(wall, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        RailwaySavedData data = RailwaySavedData.get(level);
        RailAnchor from = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, start));
        RailAnchor to = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, end));
        RailEdge edge = data.addEdge(RailEdge.create(from.id(), to.id()));
        // The plan holds one straight run along x from start to end, with no curves.
        edge.solved(new RailPlan(List.of(new TrackRun(start, end, TrackShape.XO, false, false)), List.of()));

        // Each iteration advances the world first and then lets the materializer work. The cap of
        // 100 ticks makes the test fail rather than hang if the edge never fails.
        for (int tick = 0; tick < 100 && edge.state() != EdgeState.FAILED_RETRYABLE; tick++) {
            level.tick(() -> true);
            RailwayMaterializer.tick(level);
        }
        assertEquals(EdgeState.FAILED_RETRYABLE, edge.state());
        // lastError is passed as the assertion message so a mismatch shows the actual text.
        assertTrue(edge.lastError().contains("unbreakable"), edge.lastError());
        // The obstacle is removed before the retry tick, so a retry at the right time can succeed.
        level.setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Stops when game time reaches retryAtTick − 1. For example, a retry tick of 300 keeps the
        // loop going up to time 299, and the edge must still be failed after every one of those
        // ticks.
        while (level.getGameTime() < edge.retryAtTick() - 1) {
            level.tick(() -> true);
            RailwayMaterializer.tick(level);
            assertEquals(EdgeState.FAILED_RETRYABLE, edge.state(), "retried before its tick");
        }
        // From the retry tick on, the edge has up to 500 ticks to be planned again and reach DONE.
        for (int tick = 0; tick < 500 && edge.state() != EdgeState.DONE; tick++) {
            level.tick(() -> true);
            RailwayMaterializer.tick(level);
        }

        assertEquals(EdgeState.DONE, edge.state(), edge.lastError());
        // Every position the plan yields must hold a block implementing Create's track interface.
        for (TrackPiece piece : edge.plan().iteratePieces()) {
            assertInstanceOf(ITrackBlock.class, level.getBlockState(piece.pos()).getBlock(), piece::toString);
        }
    }
}
