/*
 * Tracks one rail connection between two endpoint ids: its EdgeState, an optional RailPlan, the
 * next piece and curve indexes to place, a retry tick, an attempt count and the last error. Each
 * mutator switches the state and resets whichever counters that switch makes stale, and
 * resetForRetry and orientFrom read nextPiece to decide how much placed work to keep. save and
 * load round-trip every field, and store the plan only when one is present.
 */
package fun.lzy1.c1.data;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class RailEdge {
    private final UUID id;
    private UUID from;
    private UUID to;
    private EdgeState state;
    private RailPlan plan;
    private int nextPiece;
    private int nextCurve;
    private long retryAtTick;
    private int attempts;
    private String lastError;

    private RailEdge(UUID id, UUID from, UUID to, EdgeState state, RailPlan plan, int nextPiece, int nextCurve, long retryAtTick, int attempts, String lastError) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.state = state;
        this.plan = plan;
        this.nextPiece = nextPiece;
        this.nextCurve = nextCurve;
        this.retryAtTick = retryAtTick;
        this.attempts = attempts;
        this.lastError = lastError;
    }

    /**
     * The id hashes the two ids in sorted order, so create(A, B) and create(B, A) get the same id
     * while from and to keep the given order; a new edge starts ROUTE_DRAFTED with no plan.
     */
    public static RailEdge create(UUID a, UUID b) {
        UUID first = a.compareTo(b) <= 0 ? a : b;
        UUID second = a.compareTo(b) <= 0 ? b : a;
        UUID id = UUID.nameUUIDFromBytes((first + ":" + second).getBytes(StandardCharsets.UTF_8));
        return new RailEdge(id, a, b, EdgeState.ROUTE_DRAFTED, null, 0, 0, 0L, 0, "");
    }

    public static RailEdge load(CompoundTag tag) {
        // The plan key is optional, which matches save; an unknown state name makes valueOf throw.
        RailPlan plan = tag.contains("plan", Tag.TAG_COMPOUND) ? RailPlan.load(tag.getCompound("plan")) : null;
        return new RailEdge(
                tag.getUUID("id"),
                tag.getUUID("from"),
                tag.getUUID("to"),
                EdgeState.valueOf(tag.getString("state")),
                plan,
                tag.getInt("nextPiece"),
                tag.getInt("nextCurve"),
                tag.getLong("retryAtTick"),
                tag.getInt("attempts"),
                tag.getString("lastError")
        );
    }

    public UUID id() {
        return id;
    }

    public UUID from() {
        return from;
    }

    public UUID to() {
        return to;
    }

    public EdgeState state() {
        return state;
    }

    public RailPlan plan() {
        return plan;
    }

    public int nextPiece() {
        return nextPiece;
    }

    public int nextCurve() {
        return nextCurve;
    }

    public long retryAtTick() {
        return retryAtTick;
    }

    public int attempts() {
        return attempts;
    }

    public String lastError() {
        return lastError;
    }

    /**
     * Installs a new plan and restarts placement at piece and curve zero; attempts and retryAtTick
     * are left unchanged.
     */
    public void solved(RailPlan value) {
        this.plan = value;
        this.state = EdgeState.ROUTE_SOLVED;
        this.nextPiece = 0;
        this.nextCurve = 0;
        this.lastError = "";
    }

    public void state(EdgeState value) {
        this.state = value;
    }

    public void advancePiece() {
        nextPiece++;
    }

    public void advanceCurve() {
        nextCurve++;
    }

    /**
     * With no plan, the edge goes back to drafting. If every piece is placed and the error names
     * one of the two adjacency failures, blocks are rebuilt from zero. Otherwise placement resumes
     * at nextPiece, or moves to GRAPH_PENDING when all pieces are down, e.g. nextPiece 40 of 40
     * with an unrelated error. attempts is kept in every case.
     */
    public void resetForRetry() {
        if (plan == null) {
            state = EdgeState.ROUTE_DRAFTED;
        } else if (shouldRebuildBlocksAfterFailure()) {
            state = EdgeState.BLOCKS_PENDING;
            nextPiece = 0;
            nextCurve = 0;
        } else {
            state = nextPiece >= plan.pieceCount() ? EdgeState.GRAPH_PENDING : EdgeState.BLOCKS_PENDING;
        }
        retryAtTick = 0L;
        lastError = "";
    }

    public void resetProgress() {
        state = plan == null ? EdgeState.ROUTE_DRAFTED : EdgeState.BLOCKS_PENDING;
        nextPiece = 0;
        nextCurve = 0;
        retryAtTick = 0L;
        attempts = 0;
        lastError = "";
    }

    public void resetProgressPreservingAttempts() {
        int savedAttempts = attempts;
        resetProgress();
        attempts = savedAttempts;
    }

    public void replan() {
        plan = null;
        state = EdgeState.ROUTE_DRAFTED;
        nextPiece = 0;
        nextCurve = 0;
        retryAtTick = 0L;
        attempts = 0;
        lastError = "";
    }

    /**
     * Drops the plan like replan, but keeps attempts and lastError so the failure history survives
     * the redraft.
     */
    public void replanPreservingAttempts() {
        int savedAttempts = attempts;
        String savedLastError = lastError;
        replan();
        attempts = savedAttempts;
        lastError = savedLastError;
    }

    /**
     * Swaps from and to only when expectedFrom is currently to and no piece has been placed; the
     * plan is dropped and routing restarts, while the id, built from the unordered pair, stays the
     * same.
     */
    public void orientFrom(UUID expectedFrom) {
        if (from.equals(expectedFrom) || !to.equals(expectedFrom) || nextPiece != 0) {
            return;
        }

        UUID oldFrom = from;
        from = to;
        to = oldFrom;
        plan = null;
        state = EdgeState.ROUTE_DRAFTED;
        nextCurve = 0;
        retryAtTick = 0L;
        attempts = 0;
        lastError = "";
    }

    /**
     * Each call adds one attempt and stores atTick in retryAtTick.
     */
    public void retry(String error, long atTick) {
        state = EdgeState.FAILED_RETRYABLE;
        retryAtTick = atTick;
        attempts++;
        lastError = error;
    }

    /**
     * Called only after plan has been checked for null; true when every piece is placed and
     * lastError contains one of the two adjacency messages.
     */
    private boolean shouldRebuildBlocksAfterFailure() {
        return nextPiece >= plan.pieceCount()
                && (lastError.contains("Create track adjacency breaks")
                || lastError.contains("missing TrackBlockEntity at curve endpoint"));
    }

    public void fatal(String error) {
        state = EdgeState.FAILED_FATAL;
        lastError = error;
    }

    /**
     * If an id, the state name or lastError is null, requireNonNull throws NullPointerException
     * before the tag is returned.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", Objects.requireNonNull(id));
        tag.putUUID("from", Objects.requireNonNull(from));
        tag.putUUID("to", Objects.requireNonNull(to));
        tag.putString("state", Objects.requireNonNull(state.name()));
        if (plan != null) {
            tag.put("plan", Objects.requireNonNull(plan.save()));
        }
        tag.putInt("nextPiece", nextPiece);
        tag.putInt("nextCurve", nextCurve);
        tag.putLong("retryAtTick", retryAtTick);
        tag.putInt("attempts", attempts);
        tag.putString("lastError", Objects.requireNonNull(lastError));
        return tag;
    }
}
