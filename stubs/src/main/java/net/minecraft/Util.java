// Stand-in for the host's API (net.minecraft.Util): written from the mod's calls, plain but working.
package net.minecraft;

/** Shared helpers. */
public final class Util {
    /** Monotonic time in nanoseconds, the same clock the server's tick loop runs on. */
    public static long getNanos() {
        return System.nanoTime();
    }
}
