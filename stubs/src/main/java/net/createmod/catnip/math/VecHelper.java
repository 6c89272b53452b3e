// Stand-in for the track mod's utility API (net.createmod.catnip.math.VecHelper): vector geometry helpers.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class VecHelper {
    /**
     * Intersects the line p1 + t*r with the line p2 + u*s, projected onto the plane across
     * {@code plane} (Y: the horizontal plane). Returns {t, u}, or null when the lines are parallel.
     */
    public static double[] intersect(Vec3 p1, Vec3 p2, Vec3 r, Vec3 s, Direction.Axis plane) {
        double[] a1 = flatten(p1, plane);
        double[] a2 = flatten(p2, plane);
        double[] dr = flatten(r, plane);
        double[] ds = flatten(s, plane);
        double det = ds[0] * dr[1] - dr[0] * ds[1];
        if (Math.abs(det) < 1.0E-9) {
            return null;
        }
        double dx = a2[0] - a1[0];
        double dy = a2[1] - a1[1];
        double t = (ds[0] * dy - ds[1] * dx) / det;
        double u = (dr[0] * dy - dr[1] * dx) / det;
        return new double[] {t, u};
    }

    /** The two coordinates of v that lie in the plane across the axis. */
    private static double[] flatten(Vec3 v, Direction.Axis plane) {
        return switch (plane) {
            case X -> new double[] {v.y, v.z};
            case Y -> new double[] {v.x, v.z};
            case Z -> new double[] {v.x, v.y};
        };
    }
}
