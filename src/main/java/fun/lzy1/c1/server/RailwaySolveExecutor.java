package fun.lzy1.c1.server;

import net.minecraft.server.level.ServerLevel;

/**
 * All methods are no-ops and usesBackgroundSolver reports false, so the coordinator's calls into
 * it have no effect.
 */
public final class RailwaySolveExecutor {
    private RailwaySolveExecutor() {
    }

    public static void reset() {
        // No state to reset.
    }

    public static void shutdown() {
        // Nothing to shut down.
    }

    public static boolean usesBackgroundSolver() {
        return false;
    }

    public static void tick(ServerLevel level) {
        // Intentionally empty.
    }
}
