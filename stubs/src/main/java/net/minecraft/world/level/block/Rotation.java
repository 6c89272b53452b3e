// Stand-in for the host's API (net.minecraft.world.level.block.Rotation): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;

/** Quarter turns about Y, clockwise seen from above (x east, z south): clockwise 90 maps (x, z) to (-z, x). */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** The position turned about the origin; Y is unchanged. */
    public BlockPos rotate(BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        return switch (this) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new BlockPos(-z, pos.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, pos.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.getY(), -x);
        };
    }

    /** The horizontal vector (x, z) turned like a position. */
    public double[] rotate(double x, double z) {
        return switch (this) {
            case NONE -> new double[] {x, z};
            case CLOCKWISE_90 -> new double[] {-z, x};
            case CLOCKWISE_180 -> new double[] {-x, -z};
            case COUNTERCLOCKWISE_90 -> new double[] {z, -x};
        };
    }
}
