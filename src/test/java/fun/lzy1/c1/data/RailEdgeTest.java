/*
 * Tests the build state of an edge between two anchors: its id, how failure and retry resume work,
 * what the reset and replan calls forget, when orientFrom may swap the ends, and saving. The edge
 * moves through states as a plan is solved, pieces and curves are advanced and failures are
 * recorded. The tests step it through these states using fixed tick numbers.
 */
package fun.lzy1.c1.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.simibubi.create.content.trains.track.TrackShape;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class RailEdgeTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    /**
     * Builds a plan with a single straight XO run of length pieces along x at height 70, from 0 to
     * length - 1.
     */
    static RailPlan straightPlan(int length) {
        return new RailPlan(List.of(new TrackRun(new BlockPos(0, 70, 0), new BlockPos(length - 1, 70, 0), TrackShape.XO, false, false)), List.of());
    }

    @Test
    void idIsSharedByBothDirections() {
        // The id does not depend on argument order, while from keeps the first argument.
        assertEquals(RailEdge.create(A, B).id(), RailEdge.create(B, A).id());
        assertEquals(A, RailEdge.create(A, B).from());
    }

    @Test
    void retryResumesWhereBuildingStopped() {
        RailEdge edge = RailEdge.create(A, B);
        // Failing before any plan gives FAILED_RETRYABLE with one attempt; resetForRetry returns
        // it to ROUTE_DRAFTED and clears the retry tick to 0.
        edge.retry("no plan", 40L);
        assertEquals(EdgeState.FAILED_RETRYABLE, edge.state());
        assertEquals(1, edge.attempts());
        edge.resetForRetry();
        assertEquals(EdgeState.ROUTE_DRAFTED, edge.state());
        assertEquals(0L, edge.retryAtTick());

        // With a plan and one piece down, a retry resumes at BLOCKS_PENDING with nextPiece still
        // 1.
        edge.solved(straightPlan(4));
        edge.advancePiece();
        edge.retry("blocked", 80L);
        edge.resetForRetry();
        assertEquals(EdgeState.BLOCKS_PENDING, edge.state());
        assertEquals(1, edge.nextPiece());

        // Three more advances make four of four pieces, so the retry resumes at GRAPH_PENDING with
        // nextPiece 4.
        for (int i = 1; i < 4; i++) edge.advancePiece();
        edge.retry("graph split", 90L);
        edge.resetForRetry();
        assertEquals(EdgeState.GRAPH_PENDING, edge.state());
        assertEquals(4, edge.nextPiece());

        // Adjacency failures after all pieces are down rebuild the blocks from zero.
        edge.retry("Create track adjacency breaks at 3, 70, 0", 100L);
        edge.resetForRetry();
        assertEquals(EdgeState.BLOCKS_PENDING, edge.state());
        assertEquals(0, edge.nextPiece());
        // Four retries have been recorded and the resets in between kept the count.
        assertEquals(4, edge.attempts());
    }

    @Test
    void rebuildAndReplanForgetProgress() {
        RailEdge edge = RailEdge.create(A, B);
        edge.solved(straightPlan(5));
        edge.advancePiece();
        edge.advanceCurve();
        edge.retry("x", 10L);
        // Goes back to BLOCKS_PENDING with both piece and curve counters at 0 but keeps the
        // attempt; resetProgress below also zeroes attempts.
        edge.resetProgressPreservingAttempts();
        assertEquals(EdgeState.BLOCKS_PENDING, edge.state());
        assertEquals(0, edge.nextPiece());
        assertEquals(0, edge.nextCurve());
        assertEquals(1, edge.attempts());
        edge.resetProgress();
        assertEquals(0, edge.attempts());

        edge.retry("kept", 10L);
        // Drops the plan and returns to ROUTE_DRAFTED while keeping the attempts and the last
        // error; replan clears both.
        edge.replanPreservingAttempts();
        assertNull(edge.plan());
        assertEquals(EdgeState.ROUTE_DRAFTED, edge.state());
        assertEquals(1, edge.attempts());
        assertEquals("kept", edge.lastError());
        edge.replan();
        assertEquals(0, edge.attempts());
        assertEquals("", edge.lastError());
    }

    @Test
    void orientFromSwapsOnlyUnbuiltEdges() {
        RailEdge edge = RailEdge.create(A, B);
        edge.solved(straightPlan(3));
        // Swapping the ends of an edge with no piece placed also drops its solved plan.
        edge.orientFrom(B);
        assertEquals(B, edge.from());
        assertNull(edge.plan());

        RailEdge started = RailEdge.create(A, B);
        started.solved(straightPlan(3));
        // Once a piece has been advanced, orientFrom leaves from as A.
        started.advancePiece();
        started.orientFrom(B);
        assertEquals(A, started.from());
    }

    @Test
    void saveAndLoadKeepProgress() {
        RailEdge edge = RailEdge.create(A, B);
        edge.solved(straightPlan(6));
        edge.advancePiece();
        edge.retry("later", 55L);
        // A round trip through save and load keeps the id, state, next piece, retry tick, the
        // plan's six pieces and the error.
        RailEdge loaded = RailEdge.load(edge.save());
        assertEquals(edge.id(), loaded.id());
        assertEquals(EdgeState.FAILED_RETRYABLE, loaded.state());
        assertEquals(1, loaded.nextPiece());
        assertEquals(55L, loaded.retryAtTick());
        assertEquals(6, loaded.plan().pieceCount());
        assertEquals("later", loaded.lastError());
    }
}
