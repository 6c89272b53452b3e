// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackShape): the layouts a track block can have.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Track layouts. Each has its horizontal axes (not normalized): ZO runs along Z, XO along X, PD
 * along (1,0,1), ND along (-1,0,1); the CR_ shapes are crossings of two of them. A track's ends lie
 * half an axis from the block's bottom centre, so a diagonal ends at block corners. NONE has no
 * axis (it names "no straight track", such as the middle of a curve).
 */
public enum TrackShape {
    ZO(axis(0, 1)),
    XO(axis(1, 0)),
    PD(axis(1, 1)),
    ND(axis(-1, 1)),
    CR_O(axis(1, 0), axis(0, 1)),
    CR_D(axis(1, 1), axis(-1, 1)),
    CR_PDX(axis(1, 0), axis(1, 1)),
    CR_PDZ(axis(0, 1), axis(1, 1)),
    CR_NDX(axis(1, 0), axis(-1, 1)),
    CR_NDZ(axis(0, 1), axis(-1, 1)),
    NONE();

    private final List<Vec3> axes;

    TrackShape(Vec3... axes) {
        this.axes = List.of(axes);
    }

    private static Vec3 axis(int x, int z) {
        return new Vec3(x, 0, z);
    }

    public List<Vec3> getAxes() {
        return axes;
    }

    /** A crossing of two straight tracks. */
    public boolean isJunction() {
        return axes.size() > 1;
    }

    /** The shape turned by the rotation. */
    public TrackShape rotate(Rotation rotation) {
        List<Vec3> turned = new ArrayList<>();
        for (Vec3 axis : axes) {
            double[] xz = rotation.rotate(axis.x, axis.z);
            turned.add(new Vec3(xz[0], axis.y, xz[1]));
        }
        return forAxes(turned);
    }

    /** The shape with exactly these axes (either direction, any order), or null. */
    public static TrackShape forAxes(List<Vec3> wanted) {
        for (TrackShape shape : values()) {
            if (shape.axes.size() == wanted.size() && wanted.stream().allMatch(shape::hasAxis)) {
                return shape;
            }
        }
        return null;
    }

    /** Whether the axis (either direction) is one of this shape's. */
    public boolean hasAxis(Vec3 axis) {
        Vec3 unit = axis.normalize();
        for (Vec3 own : axes) {
            if (Math.abs(own.normalize().dot(unit)) > 0.9999D) {
                return true;
            }
        }
        return false;
    }
}
