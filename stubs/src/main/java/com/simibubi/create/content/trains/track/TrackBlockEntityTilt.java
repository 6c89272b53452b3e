// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackBlockEntityTilt): the slope a track block takes to meet its curves.
package com.simibubi.create.content.trains.track;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/**
 * The tilt of a track block: where its curves leave it on a slope, the track block takes their mean
 * vertical angle at this end so the rail meets them smoothly.
 */
public class TrackBlockEntityTilt {
    private final TrackBlockEntity blockEntity;
    private Optional<Double> smoothingAngle = Optional.empty();

    public TrackBlockEntityTilt(TrackBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    /** Recomputes the angle (degrees) from the curves; none when every curve leaves level. */
    public void tryApplySmoothing() {
        double sum = 0.0D;
        int sloped = 0;
        for (BezierConnection curve : blockEntity.getConnections().values()) {
            Vec3 start = curve.getPosition(0.0D);
            Vec3 ahead = curve.getPosition(0.05D);
            Vec3 direction = ahead.subtract(start);
            double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
            double angle = Math.toDegrees(Math.atan2(direction.y, horizontal));
            if (Math.abs(angle) > 1.0E-3D) {
                sum += angle;
                sloped++;
            }
        }
        smoothingAngle = sloped == 0 ? Optional.empty() : Optional.of(sum / sloped);
    }
}
