/*
 * Represents a straight horizontal run of track pieces between two block positions on one axis,
 * and serializes it to NBT. The compact constructor enforces the geometry, so every factory (load,
 * withEnd, withEndCurveEndpoint) goes back through the same checks. Individual pieces are derived
 * on demand by pieceAt, with only the first and last piece able to carry the curve-endpoint flag.
 */
package fun.lzy1.c1.data;

import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record TrackRun(BlockPos start, BlockPos end, TrackShape shape, boolean startCurveEndpoint, boolean endCurveEndpoint) {

    public TrackRun {
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);
        Objects.requireNonNull(shape);
        // Validation order matters: the Y check runs first, then the axis check, then the shape
        // check. When start equals end, dx and dz are both zero and any shape passes.
        if (start.getY() != end.getY()) {
            throw new IllegalArgumentException("track run must be horizontal");
        }

        int dx = end.getX() - start.getX();
        int dz = end.getZ() - start.getZ();
        if (dx != 0 && dz != 0) {
            throw new IllegalArgumentException("track run must be cardinal");
        }
        // A run varying in X must use XO and a run varying in Z must use ZO.
        if ((dx != 0 && shape != TrackShape.XO) || (dz != 0 && shape != TrackShape.ZO)) {
            throw new IllegalArgumentException("track run axis does not match shape " + shape);
        }
    }

    /**
     * Invalid stored geometry throws IllegalArgumentException from the constructor. An unknown
     * shape name makes valueOf throw.
     */
    public static TrackRun load(CompoundTag tag) {
        return new TrackRun(getPos(tag, "s"), getPos(tag, "e"),
                TrackShape.valueOf(tag.getString("shape")), tag.getBoolean("sc"), tag.getBoolean("ec"));
    }

    /**
     * Each position becomes three int keys formed by the prefix plus an axis letter, so "s" gives
     * "sx", "sy" and "sz".
     */
    private static void putPos(CompoundTag tag, String key, BlockPos pos) {
        tag.putInt(key + "x", pos.getX());
        tag.putInt(key + "y", pos.getY());
        tag.putInt(key + "z", pos.getZ());
    }

    private static BlockPos getPos(CompoundTag tag, String key) {
        return new BlockPos(tag.getInt(key + "x"), tag.getInt(key + "y"), tag.getInt(key + "z"));
    }

    public int pieceCount() {
        // Because one delta is always zero, this is the run length plus one. For example, (0,64,0)
        // to (5,64,0) gives 6 pieces.
        return Math.abs(end.getX() - start.getX()) + Math.abs(end.getZ() - start.getZ()) + 1;
    }

    public TrackPiece pieceAt(int index) {
        int count = pieceCount();
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(index);
        }
        // signum gives -1, 0 or 1, so runs pointing in the negative direction step backwards from
        // start.
        int stepX = Integer.signum(end.getX() - start.getX());
        int stepZ = Integer.signum(end.getZ() - start.getZ());
        // In a one-piece run, index 0 is both first and last, so either flag marks it.
        boolean endpoint = (index == 0 && startCurveEndpoint) || (index == count - 1 && endCurveEndpoint);
        return new TrackPiece(start.offset(stepX * index, 0, stepZ * index), shape, endpoint);
    }

    public TrackRun withEnd(BlockPos newEnd, boolean curveEndpoint) {
        return new TrackRun(start, newEnd, shape, startCurveEndpoint, curveEndpoint);
    }

    public TrackRun withEndCurveEndpoint() {
        return new TrackRun(start, end, shape, startCurveEndpoint, true);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        putPos(tag, "s", start);
        putPos(tag, "e", end);
        tag.putString("shape", Objects.requireNonNull(shape.name()));
        tag.putBoolean("sc", startCurveEndpoint);
        tag.putBoolean("ec", endCurveEndpoint);
        return tag;
    }
}
