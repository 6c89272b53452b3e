/*
 * Links the finished rail spurs that end at the same village anchor. For one village, it collects
 * every DONE edge with a plan that touches it and tries each pair of their village-side endpoints.
 * It first tries to merge the pair into one Create track graph. Only if that fails does it
 * register a skirt link and, when registration returns true, solve a new connector edge between
 * two track-connection anchors. stitchAll does this for every village at the end of a finished
 * edge; tryConnect does it only for the ends of one newly finished edge.
 */
package fun.lzy1.c1.solve;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.createcompat.CreateTrackCompat;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class VillageHubConnector {
    private VillageHubConnector() {}

    public static void stitchAll(ServerLevel level, RailwaySavedData data) {
        // A LinkedHashSet keeps each village once, in first-seen order, so a village shared by
        // many edges is stitched only once.
        Set<UUID> villages = new LinkedHashSet<>();
        for (RailEdge edge : data.edges()) {
            if (edge.state() == EdgeState.DONE && edge.plan() != null) {
                villages.addAll(villageAnchors(edge, data));
            }
        }

        for (UUID villageId : villages) {
            stitchVillage(level, data, villageId);
        }
    }

    public static void tryConnect(ServerLevel level, RailwaySavedData data, RailEdge completed) {
        if (completed.state() != EdgeState.DONE || completed.plan() == null) {
            return;
        }

        for (UUID villageId : villageAnchors(completed, data)) {
            stitchVillage(level, data, villageId);
        }
    }

    private static void stitchVillage(ServerLevel level, RailwaySavedData data, UUID villageId) {
        List<RailEdge> spurs = new ArrayList<>();
        for (RailEdge edge : data.edges()) {
            if (edge.state() == EdgeState.DONE
                    && edge.plan() != null
                    && touchesVillage(edge, villageId)) {
                spurs.add(edge);
            }
        }

        // Only pairs with i < j are tried, so each pair is tried once per call; three spurs give
        // the pairs (0,1), (0,2) and (1,2).
        for (int i = 0; i < spurs.size(); i++) {
            BlockPos mine = endpointForVillage(spurs.get(i), villageId);
            if (mine == null) {
                continue;
            }
            for (int j = i + 1; j < spurs.size(); j++) {
                BlockPos theirs = endpointForVillage(spurs.get(j), villageId);
                // A pair is skipped if either endpoint is missing, both endpoints are the same, or
                // the two are already in, or can be merged into, one Create graph.
                if (theirs == null || mine.equals(theirs) || mergeEndpoints(level, mine, theirs)) {
                    continue;
                }
                if (data.registerSkirtLink(mine, theirs)) {
                    queueSkirtConnector(level, data, mine, theirs, villageId);
                }
            }
        }
    }

    private static void queueSkirtConnector(
            ServerLevel level, RailwaySavedData data, BlockPos from, BlockPos to, UUID villageId) {
        // The anchors and edge are added before solving, so the catch below removes the edge and
        // unregisters the link to leave neither behind on failure.
        RailAnchor skirtFrom = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, from));
        RailAnchor skirtTo = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, to));
        RailEdge connector = data.addEdge(RailEdge.create(skirtFrom.id(), skirtTo.id()));
        connector.orientFrom(skirtFrom.id());

        // The zone index is rebuilt from all current anchors for each connector, and the zone is
        // looked up at the village position, or at from if the village anchor is absent.
        VillageZoneIndex zones = VillageZoneIndex.build(level, data.anchors());
        BlockPos villagePos = data.anchor(villageId).map(RailAnchor::pos).orElse(from);
        VillageExclusionZone zone = zones.zoneContaining(villagePos);

        try {
            RailPlan plan = ConservativeTrackSolver.solveSkirtConnector(level, from, to, zone, zones);
            connector.solved(plan);
            data.changed();
            LogGate.devInfo(
                    "Queued village skirt connector {} for {}: {} -> {}",
                    connector.id(),
                    villageId,
                    from.toShortString(),
                    to.toShortString());
        } catch (RuntimeException failure) {
            data.removeEdge(connector.id());
            data.unregisterSkirtLink(from, to);
            Automaticrailwaygeneration.LOGGER.warn(
                    "Skipped village skirt connector for {} ({} -> {}): {}",
                    villageId,
                    from.toShortString(),
                    to.toShortString(),
                    failure.getMessage());
        }
    }

    /**
     * Returns true if the two ends already share a Create graph, or do after both ends are
     * propagated, or after a direct connection and another propagation; a propagation failure
     * counts as not merged.
     */
    private static boolean mergeEndpoints(ServerLevel level, BlockPos first, BlockPos second) {
        if (CreateTrackCompat.shareCreateGraph(level, first, second)) {
            return true;
        }

        try {
            CreateTrackCompat.propagate(level, first);
            CreateTrackCompat.propagate(level, second);
        } catch (RuntimeException ignored) {
            return false;
        }

        if (CreateTrackCompat.shareCreateGraph(level, first, second)) {
            return true;
        }

        if (CreateTrackCompat.directlyConnect(level, first, second)) {
            CreateTrackCompat.propagate(level, first);
            return CreateTrackCompat.shareCreateGraph(level, first, second);
        }

        return false;
    }

    /**
     * Collects the ids of the edge's two ends whose anchor exists and is a village, so the list
     * holds zero, one or two entries.
     */
    private static List<UUID> villageAnchors(RailEdge edge, RailwaySavedData data) {
        List<UUID> villages = new ArrayList<>();
        for (UUID id : List.of(edge.from(), edge.to())) {
            data.anchor(id)
                    .filter(anchor -> anchor.kind() == AnchorKind.VILLAGE)
                    .ifPresent(anchor -> villages.add(id));
        }
        return villages;
    }

    private static boolean touchesVillage(RailEdge edge, UUID villageId) {
        return edge.from().equals(villageId) || edge.to().equals(villageId);
    }

    /**
     * The village end is the plan's last piece when the edge runs into the village, or its first
     * piece when it starts there; the result is null when the edge does not touch the village.
     */
    private static BlockPos endpointForVillage(RailEdge edge, UUID villageId) {
        if (edge.to().equals(villageId)) {
            return edge.plan().lastPiece().pos();
        }
        if (edge.from().equals(villageId)) {
            return edge.plan().firstPiece().pos();
        }
        return null;
    }
}
