/*
 * Publishes progress of the blocking initial railway generation through static volatile fields, so
 * other threads can read it. beginKey resets the phase, counters and detail and turns the status
 * on. The phase, detailKey and progress calls then update parts of it, and finish turns it off and
 * clears the detail. Detail text is a translatable component built from a key and its arguments.
 */
package fun.lzy1.c1.server;

import net.minecraft.network.chat.Component;

public final class InitialGenerationStatus {
    public enum Phase {
        LOCATING,
        ROUTING,
        LOADING,
        BUILDING,
        FINALIZING
    }

    /**
     * Each field is volatile on its own, so a reader may combine a phase from one update with a
     * detail or counts from another.
     */
    private static volatile boolean active;
    private static volatile Phase phase = Phase.LOCATING;
    private static volatile Component detail = Component.empty();
    private static volatile int done;
    private static volatile int total;

    private InitialGenerationStatus() {
    }

    public static void begin() {
        beginKey("");
    }

    public static void beginKey(String key, Object... args) {
        phase = Phase.LOCATING;
        detail = translate(key, args);
        done = 0;
        total = 0;
        active = true;
    }

    public static void phase(Phase value) {
        phase = value;
    }

    public static void phase(Phase value, String key, Object... args) {
        phase = value;
        detailKey(key, args);
    }

    public static void detailKey(String key, Object... args) {
        detail = translate(key, args);
    }

    public static void progress(int completed, int expected) {
        // Negative inputs are clamped to 0; nothing checks that done stays at or below total.
        done = Math.max(0, completed);
        total = Math.max(0, expected);
    }

    public static void progress(int completed, int expected, String key, Object... args) {
        progress(completed, expected);
        detailKey(key, args);
    }

    public static void finish() {
        // Phase, done and total keep their last values after finishing.
        active = false;
        detail = Component.empty();
    }

    public static boolean active() {
        return active;
    }

    public static Phase phase() {
        return phase;
    }

    public static Component detail() {
        return detail;
    }

    public static int done() {
        return done;
    }

    public static int total() {
        return total;
    }

    private static Component translate(String key, Object... args) {
        // A null or blank key gives an empty component, and any arguments are ignored.
        if (key == null || key.isBlank()) {
            return Component.empty();
        }
        // Arguments other than components, numbers, booleans and strings are passed on as their string form.
        Object[] safeArgs = args.clone();
        // The loop works on a copy, so the caller's array is left unchanged; a null argument
        // becomes the string "null".
        for (int i = 0; i < safeArgs.length; i++) {
            Object value = safeArgs[i];
            if (!(value instanceof Component || value instanceof Number || value instanceof Boolean || value instanceof String)) {
                safeArgs[i] = String.valueOf(value);
            }
        }
        return Component.translatable(key, safeArgs);
    }
}
