/*
 * Builds a waypoint chain from start to goal that steps around village keep-out zones. Each pass
 * asks the zone index whether the straight leg from the current cursor to the goal is blocked by a
 * zone other than those at the route's two ends. It then takes the first such blocker's cheapest
 * bypass arc, appends it and moves the cursor to the arc's last node. At most four arcs are added.
 * The goal is then appended and consecutive duplicate points removed.
 */
package fun.lzy1.c1.solve;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.LogGate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

final class VillageBypassPlanner {
    private static final int MAX_ARCS = 4;

    private VillageBypassPlanner() {}

    /**
     * Insert village-skirt waypoints along {@code start -> goal} until the segment
     * no longer crosses any keep-out ring (or the arc budget runs out).
     */
    static List<BlockPos> waypoints(BlockPos start, BlockPos goal, VillageZoneIndex zones) {
        List<BlockPos> chain = new ArrayList<>();
        chain.add(start);
        BlockPos cursor = start;
        int skirt = zones.skirtPadding();
        int inserted = 0;
        // The loop also ends early when the cursor or goal sits inside the blocker, no arc exists,
        // or the arc ends where it began, since none of these would make progress.
        for (int iteration = 0; iteration < MAX_ARCS
                && zones.blocksTransitExceptTerminalZones(cursor.getX(), cursor.getZ(), goal.getX(), goal.getZ(), start, goal);
                iteration++) {
            VillageExclusionZone blocker = zones.firstBlockingExceptTerminalZones(cursor, goal, start, goal);
            if (blocker == null || blocker.contains(cursor.getX(), cursor.getZ())) {
                break;
            }
            if (blocker.contains(goal.getX(), goal.getZ())) {
                break;
            }

            List<BlockPos> arc = blocker.bypassArc(cursor, goal, skirt);
            if (arc.isEmpty()) {
                Automaticrailwaygeneration.LOGGER.warn(
                        "Could not compute a village bypass arc from {} past {} keep-out",
                        cursor.toShortString(),
                        blocker.kind());
                break;
            }

            BlockPos next = arc.getLast();
            if (next.equals(cursor)) {
                break;
            }

            chain.addAll(arc);
            cursor = next;
            // Counts inserted nodes rather than arcs; this total only feeds the log line below.
            inserted += arc.size();
        }

        if (!cursor.equals(goal)) {
            chain.add(goal);
        }

        // Grid snapping can put an arc node on the cursor or goal, which would leave two identical
        // points next to each other.
        chain = dedupe(chain);
        if (inserted > 0) {
            LogGate.devInfo(
                    "Village bypass added {} skirt waypoint(s) on route {} -> {} ({} via node(s))",
                    inserted,
                    start.toShortString(),
                    goal.toShortString(),
                    chain.size());
        }
        return chain;
    }

    private static List<BlockPos> dedupe(List<BlockPos> points) {
        if (points.size() <= 1) {
            return points;
        }
        List<BlockPos> result = new ArrayList<>();
        BlockPos previous = null;
        for (BlockPos point : points) {
            if (previous != null && previous.equals(point)) {
                continue;
            }
            result.add(point);
            previous = point;
        }
        return result;
    }
}
