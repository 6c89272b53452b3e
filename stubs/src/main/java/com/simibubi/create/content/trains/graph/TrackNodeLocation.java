// Stand-in for the track mod's API (com.simibubi.create.content.trains.graph.TrackNodeLocation): a point where track ends meet.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

/**
 * A track end point. Coordinates are kept on a 1/16 block grid, so ends computed from neighbouring
 * blocks compare equal.
 */
public class TrackNodeLocation {
    private static final double GRID = 16.0D;

    private final long x;
    private final long y;
    private final long z;

    public TrackNodeLocation(Vec3 location) {
        this.x = Math.round(location.x * GRID);
        this.y = Math.round(location.y * GRID);
        this.z = Math.round(location.z * GRID);
    }

    public Vec3 getLocation() {
        return new Vec3(x / GRID, y / GRID, z / GRID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(x * 31L * 31L + y * 31L + z);
    }

    @Override
    public String toString() {
        return getLocation().toString();
    }
}
