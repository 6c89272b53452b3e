/*
 * Thin static front for rail planning. Each of its four methods passes its arguments unchanged to
 * the matching method of RailNetworkPlanner and returns that result. Its private constructor keeps
 * it from being instantiated, and it is marked for removal.
 */
package fun.lzy1.c1.plan;

import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.Optional;

@Deprecated(forRemoval = true)
public final class NetworkPlanner {
    private NetworkPlanner() {
    }

    public static void planInitialNetwork(RailwaySavedData data) {
        RailNetworkPlanner.planInitialNetwork(data);
    }

    public static int planUnconnectedDestinations(RailwaySavedData data) {
        return RailNetworkPlanner.planUnconnectedDestinations(data);
    }

    public static Optional<RailEdge> planSpawnToNearestStation(RailwaySavedData data) {
        return RailNetworkPlanner.planSpawnToNearestStation(data);
    }

    public static Optional<RailEdge> connectToNetwork(RailwaySavedData data, RailAnchor anchor) {
        return RailNetworkPlanner.connectToNetwork(data, anchor);
    }
}
