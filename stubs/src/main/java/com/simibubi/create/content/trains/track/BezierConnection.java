// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.BezierConnection): a curved track between two track blocks.
package com.simibubi.create.content.trains.track;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A curve between two track blocks (bePositions), a cubic Bezier from starts.first to
 * starts.second. Each end's axis points from its start into the curve. The handles follow a
 * circular arc: for a turn the handle length is the distance to the axes' crossing times
 * 4/3*tan(a/4)/tan(a/2) (a = turn angle; 0.55 for a right angle); for parallel ends half the
 * run along the axis.
 */
public class BezierConnection {
    public final Couple<BlockPos> bePositions;
    public final Couple<Vec3> starts;
    public final Couple<Vec3> axes;
    public final Couple<Vec3> normals;
    public final boolean primary;
    public final boolean hasGirder;
    public final TrackMaterial trackMaterial;

    private final Vec3[] controlPoints;

    public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes, Couple<Vec3> normals,
            boolean primary, boolean girder, TrackMaterial material) {
        this.bePositions = positions;
        this.starts = starts;
        this.axes = axes;
        this.normals = normals;
        this.primary = primary;
        this.hasGirder = girder;
        this.trackMaterial = material;
        this.controlPoints = controlPoints();
    }

    /** The curve written by {@link #write()}, exactly as it was. */
    public BezierConnection(CompoundTag tag) {
        this(Couple.create(BlockPos.of(tag.getLong("From")), BlockPos.of(tag.getLong("To"))),
                readCouple(tag, "Starts"), readCouple(tag, "Axes"), readCouple(tag, "Normals"),
                tag.getBoolean("Primary"), tag.getBoolean("Girder"), TrackMaterial.fromId(tag.getString("Material")));
    }

    /** The stored form: both block positions, the three pairs of vectors, the flags and the material id. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("From", bePositions.getFirst().asLong());
        tag.putLong("To", bePositions.getSecond().asLong());
        writeCouple(tag, "Starts", starts);
        writeCouple(tag, "Axes", axes);
        writeCouple(tag, "Normals", normals);
        tag.putBoolean("Primary", primary);
        tag.putBoolean("Girder", hasGirder);
        tag.putString("Material", trackMaterial.toString());
        return tag;
    }

    private static void writeCouple(CompoundTag tag, String key, Couple<Vec3> couple) {
        CompoundTag pair = new CompoundTag();
        pair.put("First", writeVec(couple.getFirst()));
        pair.put("Second", writeVec(couple.getSecond()));
        tag.put(key, pair);
    }

    private static CompoundTag writeVec(Vec3 vec) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", vec.x);
        tag.putDouble("Y", vec.y);
        tag.putDouble("Z", vec.z);
        return tag;
    }

    private static Couple<Vec3> readCouple(CompoundTag tag, String key) {
        CompoundTag pair = tag.getCompound(key);
        return Couple.create(readVec(pair.getCompound("First")), readVec(pair.getCompound("Second")));
    }

    private static Vec3 readVec(CompoundTag tag) {
        return new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    private Vec3[] controlPoints() {
        Vec3 start1 = starts.getFirst();
        Vec3 start2 = starts.getSecond();
        Vec3 axis1 = axes.getFirst().normalize();
        Vec3 axis2 = axes.getSecond().normalize();
        double[] crossing = VecHelper.intersect(start1, start2, axis1, axis2, Direction.Axis.Y);
        double handle1;
        double handle2;
        if (crossing == null) {
            double run = Math.abs(start2.subtract(start1).multiply(1, 0, 1).dot(axis1));
            handle1 = Math.max(0.5D, run / 2.0D);
            handle2 = handle1;
        } else {
            double cos = Math.max(-1.0D, Math.min(1.0D, -axis1.multiply(1, 0, 1).normalize().dot(axis2.multiply(1, 0, 1).normalize())));
            double turn = Math.acos(cos);
            double factor = turn < 1.0E-4D ? 2.0D / 3.0D : 4.0D / 3.0D * Math.tan(turn / 4.0D) / Math.tan(turn / 2.0D);
            handle1 = Math.abs(crossing[0]) * factor;
            handle2 = Math.abs(crossing[1]) * factor;
        }
        return new Vec3[] {start1, start1.add(axis1.scale(handle1)), start2.add(axis2.scale(handle2)), start2};
    }

    /** The block the curve leads to, seen from this end. */
    public BlockPos getKey() {
        return bePositions.getSecond();
    }

    /** The same curve as stored at the other end. */
    public BezierConnection secondary() {
        return new BezierConnection(bePositions.swap(), starts.swap(), axes.swap(), normals.swap(), !primary, hasGirder,
                trackMaterial);
    }

    /** The point at t (0 at starts.first, 1 at starts.second). */
    public Vec3 getPosition(double t) {
        double u = 1.0D - t;
        return controlPoints[0].scale(u * u * u)
                .add(controlPoints[1].scale(3.0D * u * u * t))
                .add(controlPoints[2].scale(3.0D * u * t * t))
                .add(controlPoints[3].scale(t * t * t));
    }

    public double getLength() {
        double length = 0.0D;
        Vec3 previous = getPosition(0.0D);
        for (int i = 1; i <= 64; i++) {
            Vec3 next = getPosition(i / 64.0D);
            length += next.distanceTo(previous);
            previous = next;
        }
        return length;
    }

    /** Number of rendered segments: two per block of length. */
    public int getSegmentCount() {
        return Math.max(1, (int) Math.ceil(getLength() * 2.0D));
    }

    /**
     * The block columns the curve passes through, keyed by (dx, dz) from bePositions.first, leaving
     * out the columns of both end blocks. The value is the curve's height there relative to the
     * block above bePositions.first, so floor(value) + 1 + first.y is the block holding the curve.
     */
    public Map<Pair<Integer, Integer>, Double> rasterise() {
        BlockPos origin = bePositions.getFirst();
        BlockPos other = bePositions.getSecond();
        Map<Pair<Integer, Integer>, Double> cells = new LinkedHashMap<>();
        int samples = Math.max(16, (int) Math.ceil(getLength() * 8.0D));
        for (int i = 0; i <= samples; i++) {
            Vec3 point = getPosition(i / (double) samples);
            int x = (int) Math.floor(point.x);
            int z = (int) Math.floor(point.z);
            if ((x == origin.getX() && z == origin.getZ()) || (x == other.getX() && z == other.getZ())) {
                continue;
            }
            double height = point.y - origin.getY() - 1.0D;
            if (Math.abs(height - Math.rint(height)) < 1.0E-6D) {
                height = Math.rint(height);
            }
            cells.putIfAbsent(Pair.of(x - origin.getX(), z - origin.getZ()), height);
        }
        return cells;
    }

    /** Same curve, ignoring the material. */
    public boolean equalsSansMaterial(BezierConnection other) {
        return other != null && primary == other.primary && hasGirder == other.hasGirder
                && bePositions.equals(other.bePositions) && starts.equals(other.starts)
                && axes.equals(other.axes) && normals.equals(other.normals);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BezierConnection other && equalsSansMaterial(other) && trackMaterial == other.trackMaterial;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bePositions, starts, axes, normals, primary, hasGirder, trackMaterial);
    }

    @Override
    public String toString() {
        return "BezierConnection{" + bePositions.getFirst().toShortString() + " -> " + bePositions.getSecond().toShortString()
                + (primary ? ", primary" : ", secondary") + "}";
    }
}
