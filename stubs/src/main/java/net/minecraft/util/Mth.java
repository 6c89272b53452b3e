// Stand-in for the host's API (net.minecraft.util.Mth): written from the mod's calls, plain but working.
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The greatest int not above the value. */
    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }
}
