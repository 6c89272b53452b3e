/*
 * Maps a station template's local layout to world coordinates under the four horizontal rotations,
 * and sizes the approach track. Port and outward-direction results all come from rotate, so they
 * share one rotation convention.
 */
package fun.lzy1.c1.station;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

public final class StationGeometry {
    /**
     * Local track port. Rotated, it becomes (7,0,0), (0,0,7), (-7,0,0) or (0,0,-7) for NONE,
     * CLOCKWISE_90, CLOCKWISE_180 and COUNTERCLOCKWISE_90.
     */
    static final BlockPos TRACK_PORT_LOCAL = new BlockPos(7, 0, 0);
    static final int TEMPLATE_TRACK_LENGTH = 11;

    private StationGeometry() {
    }

    public static BlockPos templateOrigin(BlockPos worldPort, Rotation rotation) {
        return worldPort.subtract(rotate(TRACK_PORT_LOCAL, rotation));
    }

    public static BlockPos outwardStep(Rotation rotation) {
        return rotate(new BlockPos(0, 0, -1), rotation);
    }

    /**
     * The far port lies 11 blocks opposite the outward step. With NONE the outward step is
     * (0,0,-1), so a near port at z=0 gives a far port at z=11.
     */
    public static BlockPos farPort(BlockPos nearPort, Rotation rotation) {
        BlockPos outward = outwardStep(rotation);
        return nearPort.offset(-outward.getX() * TEMPLATE_TRACK_LENGTH, 0, -outward.getZ() * TEMPLATE_TRACK_LENGTH);
    }

    public static BlockPos farOutwardStep(Rotation rotation) {
        BlockPos nearOutward = outwardStep(rotation);
        return new BlockPos(-nearOutward.getX(), 0, -nearOutward.getZ());
    }

    public static BlockPos outwardPoint(BlockPos port, Rotation rotation, int distance) {
        BlockPos step = outwardStep(rotation);
        return port.offset(step.getX() * distance, 0, step.getZ() * distance);
    }

    /**
     * Twice the curve radius, floored at 24, plus 8. A radius of 30 gives 68, and a radius of 10
     * gives 56.
     */
    public static int approachLength() {
        return Math.max(24, Config.CURVE_RADIUS.get()) * 2 + 8;
    }

    public static int siteClearanceLength() {
        return approachLength() + Math.max(24, Config.CURVE_RADIUS.get());
    }

    /**
     * Quarter turns point the outward step along x, so the track runs along x.
     */
    public static TrackShape trackShape(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> TrackShape.XO;
            default -> TrackShape.ZO;
        };
    }

    static BlockPos rotate(BlockPos local, Rotation rotation) {
        int x = local.getX();
        int z = local.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, local.getY(), x);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, local.getY(), -x);
            case CLOCKWISE_180 -> new BlockPos(-x, local.getY(), -z);
            default -> local;
        };
    }
}
