// Stand-in for the host's API (com.mojang.math.Axis): written from the mod's calls, plain but working.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that turns angles into quaternions. */
@FunctionalInterface
public interface Axis {

    /** The positive Z axis. */
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
