/*
 * Plans railway routes by adding anchors and edges to RailwaySavedData; it does not place track
 * itself. The initial pass links selected stations into a greedy tree rooted near spawn, ties
 * spawn to its nearest station, then attaches leftover stations. Later passes grow the network
 * near a centre: they extend an exposed frontier anchor outward by one segment, attach nearby
 * stations, seed a fresh two-anchor component on empty ground, or merge separate components. The
 * saved data is the only shared state, and a union-find of anchor components is rebuilt from the
 * current edges on each call that needs one. Every new edge goes through createEdge, which refuses
 * a duplicate pair and any track-connection endpoint still held by an unfinished edge.
 */
package fun.lzy1.c1.plan;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.data.TrackRun;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.solve.RouteHeightSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class RailNetworkPlanner {

    /**
     * Caps the candidate list in planNearbyNetworkMerges, whose pair search is quadratic: at most
     * 256 * 255 / 2 = 32640 pairs are examined per call.
     */
    private static final int MAX_MERGE_CANDIDATES = 256;
    /**
     * Lower and upper clamps for growthSegmentLength; the minimum also bounds the seed half-length
     * and the bootstrap radius.
     */
    private static final int MIN_GROWTH_SEGMENT_BLOCKS = 128;
    private static final int MAX_GROWTH_SEGMENT_BLOCKS = 512;

    private RailNetworkPlanner() {
    }

    /**
     * The order matters: the backbone edges exist before the spawn step checks spawnHasEdge, and
     * planUnconnectedDestinations returns 0 unless the data reports a network backbone.
     */
    public static void planInitialNetwork(RailwaySavedData data) {
        planStationBackbone(data);
        planSpawnToNearestStation(data);
        planUnconnectedDestinations(data);
    }

    /**
     * Returns how many stations got a new edge in this call, with at most one edge per station.
     */
    public static int planUnconnectedDestinations(RailwaySavedData data) {
        if (!data.hasNetworkBackbone()) {
            return 0;
        }

        int planned = 0;
        // Loops over a copied list, so anchors added to the data during the loop are not visited.
        for (RailAnchor anchor : new ArrayList<>(data.anchors())) {
            // isSelectedStation would accept any track connection, but the kind check limits this
            // loop to selected, placed stations that are not yet on the network.
            if (anchor.kind() != AnchorKind.STATION || data.isAnchorOnNetwork(anchor.id()) || !isSelectedStation(data, anchor)) {
                continue;
            }
            // Passing false means a backbone is enough and partners only need to be in the active
            // topology, not finished.
            if (connectToPlannedNetwork(data, anchor, false, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get()).isPresent()) {
                planned++;
            }
        }

        if (planned > 0) {
            LogGate.devInfo("Planned {} railway edge(s) for previously unconnected station destination(s)", planned);
        }
        return planned;
    }

    public static Optional<RailEdge> planSpawnToNearestStation(RailwaySavedData data) {
        // Uses the first SPAWN anchor in the data's iteration order.
        Optional<RailAnchor> spawn = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.SPAWN)
                .findFirst();
        if (spawn.isEmpty() || data.spawnHasEdge()) {
            return Optional.empty();
        }

        // Nearness uses distSqr, so height differences count here, unlike the XZ-only attach
        // distance used elsewhere.
        Optional<RailAnchor> station = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.STATION)
                .filter(anchor -> isSelectedStation(data, anchor))
                .min(Comparator.comparingDouble(anchor -> anchor.pos().distSqr(Objects.requireNonNull(spawn.get().pos()))));
        if (station.isEmpty()) {
            return Optional.empty();
        }

        // The edge is oriented from the station towards spawn, because createEdge orients from its
        // first argument.
        return createEdge(data, station.get(), spawn.get());
    }

    public static Optional<RailEdge> planBootstrapFallback(ServerLevel level, RailwaySavedData data, int attempt) {
        BlockPos spawn = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.SPAWN)
                .map(RailAnchor::pos)
                .findFirst()
                .orElse(level.getSharedSpawnPos());
        // Attempt 0 seeds at spawn; later attempts step outward in rings of
        // 96 blocks, cycling north, east, south and west.
        int normalizedAttempt = Math.max(0, attempt);
        // Worked values: attempt 1 gives ring 1, index 0, 96 blocks north; attempt 4 gives ring 1,
        // index 3, 96 blocks west; attempt 5 gives ring 2, index 4 mod 4 = 0, 192 blocks north. A
        // negative attempt acts as 0.
        int ring = normalizedAttempt == 0 ? 0 : ((normalizedAttempt - 1) / 4) + 1;
        int distance = ring * 96;
        int directionIndex = normalizedAttempt == 0 ? 0 : normalizedAttempt - 1;
        DirectionStep offset = switch (Math.floorMod(directionIndex, 4)) {
            case 1 -> new DirectionStep(1, 0);
            case 2 -> new DirectionStep(0, 1);
            case 3 -> new DirectionStep(-1, 0);
            default -> new DirectionStep(0, -1);
        };
        BlockPos center = spawn.offset(offset.dx() * distance, 0, offset.dz() * distance);
        // The seed radius is at least 128; for example, 4 expand-step chunks give 64 blocks, which
        // is raised to 128.
        return seedLocalComponent(level, data, center, Math.max(MIN_GROWTH_SEGMENT_BLOCKS,
                Config.IDLE_PLAN_EXPAND_STEP_CHUNKS.get() * 16));
    }

    public static Optional<RailEdge> connectToNetwork(RailwaySavedData data, RailAnchor target) {
        return connectToNetwork(data, target, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get());
    }

    /**
     * Only station or track-connection targets are accepted; a track connection always counts as
     * selected, while a station must have a selected, placed candidate.
     */
    public static Optional<RailEdge> connectToNetwork(RailwaySavedData data, RailAnchor target, int maxDistanceBlocks) {
        if (!isDestination(target.kind()) || !isSelectedStation(data, target)) {
            return Optional.empty();
        }
        // A target that is already connected or already on the network is never given a second
        // attachment here.
        if (data.isAnchorConnected(target.id()) || data.isAnchorOnNetwork(target.id())) {
            return Optional.empty();
        }
        if (!data.hasLiveNetwork()) {
            return Optional.empty();
        }
        // With true, the partner must be a finished (connected) track frontier, not merely part of
        // the active topology.
        return connectToPlannedNetwork(data, target, true, maxDistanceBlocks);
    }

    /**
     * Builds a Prim-style greedy tree: in each round the cheapest link from any unlinked station
     * to any linked one is planned, so n stations need n - 1 rounds.
     */
    private static void planStationBackbone(RailwaySavedData data) {
        Optional<RailAnchor> spawn = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.SPAWN)
                .findFirst();
        int radiusBlocks = Config.INITIAL_PLANNING_RADIUS_CHUNKS.get() * 16;
        // Without a spawn anchor, no radius filter applies. Sorting by id string makes the result
        // independent of anchor storage order.
        List<RailAnchor> stations = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.STATION)
                .filter(anchor -> isSelectedStation(data, anchor))
                .filter(anchor -> spawn.isEmpty() || withinInitialRadius(spawn.get(), anchor, radiusBlocks))
                .sorted(Comparator.<RailAnchor, String>comparing(anchor -> anchor.id().toString()))
                .toList();
        // A backbone needs at least two stations; with fewer, nothing is planned and the later
        // steps handle them.
        if (stations.size() < 2) {
            return;
        }

        // The root is the station nearest spawn in 3D, or the lowest id when there is no spawn.
        RailAnchor root = spawn
                .flatMap(spawnAnchor -> stations.stream().min(Comparator.comparingDouble(station -> station.pos().distSqr(spawnAnchor.pos()))))
                .orElse(stations.get(0));

        List<RailAnchor> connected = new ArrayList<>();
        List<RailAnchor> remaining = new ArrayList<>(stations);
        connected.add(root);
        remaining.remove(root);

        int planned = 0;
        // Each round scans every remaining × connected pair, which is O(n^2) per round and O(n^3)
        // in total.
        while (!remaining.isEmpty()) {
            RailAnchor bestTarget = null;
            RailAnchor bestPartner = null;
            double bestCost = Double.MAX_VALUE;
            for (RailAnchor target : remaining) {
                for (RailAnchor partner : connected) {
                    double cost = routeAttachCost(target, partner);
                    if (cost < bestCost) {
                        bestCost = cost;
                        bestTarget = target;
                        bestPartner = partner;
                    }
                }
            }
            // Guard for the case where no pair scored below Double.MAX_VALUE; the loop then stops
            // instead of spinning.
            if (bestTarget == null || bestPartner == null) {
                break;
            }
            remaining.remove(bestTarget);
            // The newcomer becomes the edge's source and its tree partner the destination.
            if (createEdge(data, bestTarget, bestPartner).isPresent()) {
                planned++;
            }
            // The station counts as linked even when createEdge refused the edge, so the loop
            // always shrinks remaining and later stations can still pick it as a partner.
            connected.add(bestTarget);
        }

        if (planned > 0) {
            LogGate.devInfo("Planned {} station-first backbone edge(s) across {} selected station(s)", planned, stations.size());
        }
    }

    /**
     * Connects selected stations within the given radius of a center to the
     * network, or pairs two of them when no track anchor exists nearby yet.
     */
    public static int planLocalStationBackbone(RailwaySavedData data, BlockPos center, int radiusBlocks) {
        // The square is taken in long, because a radius above 46340 would overflow int.
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        List<RailAnchor> stations = data.anchors().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.STATION)
                .filter(anchor -> isSelectedStation(data, anchor))
                .filter(anchor -> anchor.pos().distSqr(center) <= radiusSquared)
                .sorted(Comparator.<RailAnchor, String>comparing(anchor -> anchor.id().toString()))
                .toList();
        if (stations.isEmpty()) {
            return 0;
        }

        // The budget caps only the first loop; with a budget of zero that loop plans nothing, yet
        // the pairing step below can still add one edge.
        int budget = Config.MAX_EXPLORATION_EDGES_PER_PASS.get();
        int planned = 0;

        // Attach unconnected stations without live edges to the nearest track
        // frontier that is not owned by another unfinished edge.
        for (RailAnchor target : stations) {
            if (planned >= budget) {
                break;
            }
            // Any non-fatal edge counts here, including DONE and retryable ones, so a station with
            // a pending attempt is not given a second one.
            if (data.isAnchorConnected(target.id()) || hasNonFatalIncidentEdge(data, target.id())) {
                continue;
            }
            // The partner must be finished track inside the same radius around centre, and within
            // the dynamic edge length of the station.
            Optional<RailAnchor> partner = findSafeTrackFrontier(
                    data, target, true, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get(), center, radiusSquared);
            if (partner.isPresent() && createEdge(data, target, partner.get()).isPresent()) {
                planned++;
            }
        }

        // No track anchor nearby yet: connect the cheapest pair of stations
        // that have no live edges.
        if (planned == 0 && stations.size() >= 2 && !hasLocalTrackAnchor(data, center, radiusSquared)) {
            RailAnchor first = null;
            RailAnchor second = null;
            double bestCost = Double.MAX_VALUE;
            for (int i = 0; i < stations.size(); i++) {
                RailAnchor candidateFirst = stations.get(i);
                if (hasNonFatalIncidentEdge(data, candidateFirst.id())) {
                    continue;
                }
                // Starting j at i + 1 visits each unordered pair exactly once.
                for (int j = i + 1; j < stations.size(); j++) {
                    RailAnchor candidateSecond = stations.get(j);
                    if (hasNonFatalIncidentEdge(data, candidateSecond.id())
                            || !withinAttachDistance(
                            candidateFirst, candidateSecond, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get())) {
                        continue;
                    }
                    double cost = routeAttachCost(candidateFirst, candidateSecond);
                    if (cost < bestCost) {
                        bestCost = cost;
                        first = candidateFirst;
                        second = candidateSecond;
                    }
                }
            }
            if (first != null && second != null && createEdge(data, first, second).isPresent()) {
                planned++;
            }
        }

        if (planned > 0) {
            LogGate.devInfo("Planned {} component-aware local station attachment edge(s) near {} within {} blocks",
                    planned, center.toShortString(), radiusBlocks);
        }
        return planned;
    }

    /**
     * Plans up to edgeBudget edges one at a time and stops at the first empty result; a negative
     * budget acts as zero. Each round re-reads the data, so an edge planned in one round changes
     * the degrees and frontiers seen by the next.
     */
    public static int planLocalGrowth(ServerLevel level, RailwaySavedData data, BlockPos center, int radiusBlocks,
                                      int edgeBudget) {
        int budget = Math.max(0, edgeBudget);
        int planned = 0;
        for (int i = 0; i < budget; i++) {
            Optional<RailEdge> edge = planOneGrowthEdge(level, data, center, radiusBlocks);
            if (edge.isEmpty()) {
                break;
            }
            planned++;
        }
        if (planned > 0) {
            LogGate.devInfo("Planned {} persistent railway growth edge(s) near {} within {} blocks",
                    planned, center.toShortString(), radiusBlocks);
        }
        return planned;
    }

    /**
     * The cases are tried in a fixed order: extend an existing frontier; otherwise wait while
     * unfinished local edges exist; otherwise do nothing if track is already near; only on empty
     * ground seed a new component.
     */
    private static Optional<RailEdge> planOneGrowthEdge(ServerLevel level, RailwaySavedData data, BlockPos center,
                                                        int radiusBlocks) {
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        Optional<RailAnchor> connectedFrontier = selectGrowthFrontier(data, center, radiusBlocks);
        if (connectedFrontier.isPresent()) {
            return extendFrontier(level, data, connectedFrontier.get(), center, radiusBlocks);
        }

        // FAILED_RETRYABLE edges also count as local work here, so a pending retry near the centre
        // blocks seeding.
        boolean hasLocalWork = data.edges().stream()
                .filter(edge -> edge.state() != EdgeState.DONE)
                .filter(edge -> edge.state() != EdgeState.FAILED_FATAL)
                .anyMatch(edge -> edgeTouchesRadius(data, edge, center, radiusSquared));
        if (hasLocalWork) {
            return Optional.empty();
        }

        // The radius check here covers both track-connection anchors and any non-fatal planned
        // route that crosses the circle.
        if (hasLocalTrackAnchor(data, center, radiusSquared)) {
            return Optional.empty();
        }
        return seedLocalComponent(level, data, center, radiusBlocks);
    }

    /**
     * Picks the eligible frontier nearest to centre, breaking distance ties by id string, so
     * repeated calls with the same data give the same anchor.
     */
    static Optional<RailAnchor> selectGrowthFrontier(RailwaySavedData data, BlockPos center, int radiusBlocks) {
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        Map<UUID, Integer> degrees = activeDegrees(data);
        List<RailAnchor> growthNodes = data.anchors().stream()
                .filter(anchor -> isGrowthNode(anchor.kind()))
                .toList();
        // Components are built over all growth nodes, not only local ones, so a node ahead in the
        // same component but outside the radius still hides this frontier.
        Components components = Components.from(data, growthNodes);
        return growthNodes.stream()
                .filter(anchor -> anchor.pos().distSqr(center) <= radiusSquared)
                // Stations are not used as growth frontiers.
                .filter(anchor -> anchor.kind() != AnchorKind.STATION)
                .filter(anchor -> data.isAnchorConnected(anchor.id()))
                .filter(anchor -> isExtendableFrontier(data, anchor, degrees.getOrDefault(anchor.id(), 0)))
                .filter(anchor -> isExposedFrontier(data, components, growthNodes, anchor))
                .min(Comparator.<RailAnchor>comparingDouble(anchor -> anchor.pos().distSqr(center))
                        .thenComparing(anchor -> anchor.id().toString()));
    }

    /**
     * Treats a frontier as exposed unless another node of its own component already lies ahead
     * along its outward direction. An anchor with no known outward direction always counts as
     * exposed.
     */
    private static boolean isExposedFrontier(RailwaySavedData data, Components components,
                                             List<RailAnchor> growthNodes, RailAnchor source) {
        Optional<DirectionStep> outward = outwardDirection(data, source);
        if (outward.isEmpty()) {
            return true;
        }
        DirectionStep direction = outward.get();
        int minimumLead = 64;
        int sameCorridorHalfWidth = 64;
        for (RailAnchor other : growthNodes) {
            if (other.id().equals(source.id()) || !components.same(source.id(), other.id())) {
                continue;
            }
            long offsetX = (long) other.pos().getX() - source.pos().getX();
            long offsetZ = (long) other.pos().getZ() - source.pos().getZ();
            // Lead is the dot product with the unit cardinal direction and lateral is the
            // magnitude of the 2D cross product. For outward (1,0) and another node at +100 X, +30
            // Z, lead is 100 > 64 and lateral is 30 <= 64, so the frontier is not exposed.
            long lead = offsetX * direction.dx() + offsetZ * direction.dz();
            long lateral = Math.abs(offsetX * direction.dz() - offsetZ * direction.dx());
            if (lead > minimumLead && lateral <= sameCorridorHalfWidth) {
                // Another node of the same component already lies ahead in
                // this corridor.
                return false;
            }
        }
        return true;
    }

    /**
     * Degree 0 or 1 may always grow. Degree 2 qualifies only for a track connection whose two
     * topology neighbours include a station and lie at right angles.
     */
    private static boolean isExtendableFrontier(RailwaySavedData data, RailAnchor anchor, int degree) {
        if (degree <= 1) {
            return true;
        }
        if (degree != 2 || anchor.kind() != AnchorKind.TRACK_CONNECTION) {
            return false;
        }
        // A degree-two track joint next to a station may be extended only when
        // its two neighbours lie in perpendicular directions.
        List<RailAnchor> neighbors = new ArrayList<>(2);
        boolean hasStation = false;
        // Neighbours come from non-failed edges, while degree comes from activeDegrees, which also
        // counts retryable failures; the size check below therefore still requires exactly two.
        for (RailEdge edge : data.edges()) {
            if (!participatesInTopology(edge)) {
                continue;
            }
            UUID otherId;
            if (edge.from().equals(anchor.id())) {
                otherId = edge.to();
            } else if (edge.to().equals(anchor.id())) {
                otherId = edge.from();
            } else {
                continue;
            }
            RailAnchor other = data.anchor(otherId).orElse(null);
            if (other == null) {
                continue;
            }
            neighbors.add(other);
            if (other.kind() == AnchorKind.STATION) {
                hasStation = true;
            }
        }
        if (!hasStation || neighbors.size() != 2) {
            return false;
        }
        DirectionStep first = cardinal(
                neighbors.get(0).pos().getX() - anchor.pos().getX(),
                neighbors.get(0).pos().getZ() - anchor.pos().getZ());
        DirectionStep second = cardinal(
                neighbors.get(1).pos().getX() - anchor.pos().getX(),
                neighbors.get(1).pos().getZ() - anchor.pos().getZ());
        // The dot product of cardinal steps is zero only for a right angle. Neighbours at (1,0)
        // and (0,-1) pass, while (1,0) and (-1,0), a straight pass-through, give -1 and fail.
        return first.dx() * second.dx() + first.dz() * second.dz() == 0;
    }

    private static Optional<RailEdge> extendFrontier(ServerLevel level, RailwaySavedData data, RailAnchor source,
                                                     BlockPos center, int radiusBlocks) {
        // Measures from the completed track end when one is recorded; otherwise it uses the anchor
        // position.
        BlockPos physicalSource = data.completedTrackEndpoint(source.id()).orElse(source.pos());
        // Direction fallback: the existing track's outward direction, then the station's exit away
        // from its village, then a seeded hash of the position.
        DirectionStep outward = outwardDirection(data, source)
                .orElseGet(() -> stationExitDirection(data, source)
                        .orElseGet(() -> deterministicDirection(data, physicalSource)));
        int length = growthSegmentLength(radiusBlocks);
        // Try straight on first, then both lateral directions in an order
        // chosen by the parity of the source id.
        DirectionStep left = new DirectionStep(-outward.dz(), outward.dx());
        // Left and right are the two 90-degree rotations of the outward step; outward (1,0) gives
        // left (0,1) and right (0,-1).
        DirectionStep right = new DirectionStep(outward.dz(), -outward.dx());
        // The low bit of the id fixes which side is tried first, so each anchor always explores
        // the same side first.
        boolean leftFirst = (source.id().getLeastSignificantBits() & 1L) == 0L;
        List<DirectionStep> candidates = leftFirst
                ? List.of(outward, left, right)
                : List.of(outward, right, left);
        for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
            DirectionStep direction = candidates.get(candidateIndex);
            int targetX = physicalSource.getX() + direction.dx() * length;
            int targetZ = physicalSource.getZ() + direction.dz() * length;
            // X and Z are a full segment from the physical source; Y is the surface height clamped
            // to what the grade allows.
            BlockPos targetPos = gradeSafeGrowthTarget(level, physicalSource, targetX, targetZ, length);
            // Reuses a growth node at the same X/Z when its height is within the grade limit from
            // the source anchor; otherwise a new track-connection anchor is added.
            RailAnchor target = data.anchors().stream()
                    .filter(anchor -> isGrowthNode(anchor.kind()))
                    .filter(anchor -> sameHorizontal(anchor.pos(), targetPos))
                    .filter(anchor -> gradeFeasible(source.pos(), anchor.pos(), length))
                    .findFirst()
                    .orElseGet(() -> data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, targetPos)));
            // When the lookup resolves back to the source itself, no edge is possible in this
            // direction.
            if (target.id().equals(source.id())) {
                continue;
            }
            Optional<RailEdge> previous = data.edgeBetween(source.id(), target.id());
            // A live or finished edge to this target ends the whole search, because that direction
            // is already in use; only a fatal one moves on to the next direction.
            if (previous.isPresent()) {
                if (previous.get().state() != EdgeState.FAILED_FATAL) {
                    return Optional.empty();
                }
                LogGate.devInfo("Skipping proven-fatal railway growth direction {} from {} to {}; trying a lateral alternative",
                        direction, source.pos().toShortString(), target.pos().toShortString());
                continue;
            }
            Optional<RailEdge> planned = createEdge(data, source, target);
            if (planned.isPresent() && candidateIndex > 0) {
                LogGate.devInfo("Railway growth from {} switched to lateral direction {} after its straight continuation failed fatally",
                        source.pos().toShortString(), direction);
            }
            // Returns the first direction that reaches createEdge, even if createEdge refuses; the
            // remaining directions are not tried.
            return planned;
        }
        return Optional.empty();
    }

    private static BlockPos gradeSafeGrowthTarget(ServerLevel level, BlockPos source, int targetX, int targetZ,
                                                 int horizontalLength) {
        BlockPos surface = surfacePos(level, targetX, targetZ);
        // Example: a 256-block segment with a run of 8 gives 256 / 8 - 4 = 28, so the target Y is
        // clamped into sourceY ± 28. The capacity never drops below 1.
        int capacity = Math.max(1, horizontalLength / Config.GRADE_RUN_PER_BLOCK.get() - 4);
        int targetY = Math.max(source.getY() - capacity, Math.min(source.getY() + capacity, surface.getY()));
        if (targetY != surface.getY()) {
            LogGate.devInfo("Clamped persistent growth target height at {},{} from surface Y={} to Y={} (sourceY={}, gradeCapacity={})",
                    targetX, targetZ, surface.getY(), targetY, source.getY(), capacity);
        }
        return new BlockPos(targetX, targetY, targetZ);
    }

    private static boolean gradeFeasible(BlockPos first, BlockPos second, int horizontalLength) {
        // Uses the same formula as gradeSafeGrowthTarget, so a reused anchor meets the same height
        // limit a new target would.
        int capacity = Math.max(1, horizontalLength / Config.GRADE_RUN_PER_BLOCK.get() - 4);
        return Math.abs(first.getY() - second.getY()) <= capacity;
    }

    private static Optional<RailEdge> seedLocalComponent(ServerLevel level, RailwaySavedData data, BlockPos center,
                                                         int radiusBlocks) {
        // Places two new surface anchors symmetric about the centre along a seeded direction and
        // joins them with one edge. For a half-length of 128 and direction (1,0), they sit at
        // centre X - 128 and X + 128.
        DirectionStep direction = deterministicDirection(data, center);
        // The half-length is never below 64, so a seed edge spans at least 128 blocks horizontally
        // before surface sampling.
        int halfLength = Math.max(MIN_GROWTH_SEGMENT_BLOCKS / 2, growthSegmentLength(radiusBlocks) / 2);
        BlockPos firstPos = surfacePos(level, center.getX() - direction.dx() * halfLength,
                center.getZ() - direction.dz() * halfLength);
        BlockPos secondPos = surfacePos(level, center.getX() + direction.dx() * halfLength,
                center.getZ() + direction.dz() * halfLength);
        RailAnchor first = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, firstPos));
        RailAnchor second = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, secondPos));
        LogGate.devInfo("Seeding independent railway component near {} from {} to {}",
                center.toShortString(), first.pos().toShortString(), second.pos().toShortString());
        return createEdge(data, first, second);
    }

    /**
     * The first pass reads planned track: at a plan's first piece, outward is the reverse of the
     * first run; at its last piece, outward follows the last run. A zero-length run falls back to
     * the curve axis. The second pass uses the edge's far endpoint. The first matching edge in
     * storage order wins.
     */
    static Optional<DirectionStep> outwardDirection(RailwaySavedData data, RailAnchor source) {
        for (RailEdge edge : data.edges()) {
            if (!participatesInTopology(edge) || edge.plan() == null
                    || (!edge.from().equals(source.id()) && !edge.to().equals(source.id()))) {
                continue;
            }
            RailPlan plan = edge.plan();
            if (plan.runs().isEmpty()) {
                continue;
            }
            if (sameHorizontal(source.pos(), plan.firstPiece().pos())) {
                TrackRun first = plan.runs().getFirst();
                int dx = Integer.signum(first.end().getX() - first.start().getX());
                int dz = Integer.signum(first.end().getZ() - first.start().getZ());
                if (dx != 0 || dz != 0) {
                    // Example: a first run from X=0 to X=10 gives dx = 1; the source is at the
                    // start, so outward is (-1,0), pointing away from the track.
                    return Optional.of(new DirectionStep(-dx, -dz));
                }
                Optional<DirectionStep> curveDirection = curveOutwardDirection(plan, plan.firstPiece().pos());
                if (curveDirection.isPresent()) {
                    return curveDirection;
                }
            }
            if (sameHorizontal(source.pos(), plan.lastPiece().pos())) {
                TrackRun last = plan.runs().getLast();
                int dx = Integer.signum(last.end().getX() - last.start().getX());
                int dz = Integer.signum(last.end().getZ() - last.start().getZ());
                if (dx == 0 && dz == 0) {
                    Optional<DirectionStep> curveDirection = curveOutwardDirection(plan, plan.lastPiece().pos());
                    if (curveDirection.isPresent()) {
                        return curveDirection;
                    }
                    // A zero-length last run with no matching curve leaves this edge undecided and
                    // moves on to the next edge.
                    continue;
                }
                return Optional.of(new DirectionStep(dx, dz));
            }
        }
        for (RailEdge edge : data.edges()) {
            if (!participatesInTopology(edge)) {
                continue;
            }
            UUID otherId;
            if (edge.from().equals(source.id())) {
                otherId = edge.to();
            } else if (edge.to().equals(source.id())) {
                otherId = edge.from();
            } else {
                continue;
            }
            RailAnchor other = data.anchor(otherId).orElse(null);
            if (other == null) {
                continue;
            }
            // Points from the neighbour towards the source; a source at (100,0) with a neighbour
            // at (20,30) gives offset (80,-30) and step (1,0).
            return Optional.of(cardinal(source.pos().getX() - other.pos().getX(), source.pos().getZ() - other.pos().getZ()));
        }
        return Optional.empty();
    }

    /**
     * Outward is the negated sign of the curve axis at the matching end. Matching uses full
     * BlockPos equality, including Y, unlike sameHorizontal.
     */
    private static Optional<DirectionStep> curveOutwardDirection(RailPlan plan, BlockPos endpoint) {
        for (CurveBlueprint curve : plan.curves()) {
            Vec3 axis = null;
            if (curve.first().equals(endpoint)) {
                axis = curve.firstAxis();
            } else if (curve.second().equals(endpoint)) {
                axis = curve.secondAxis();
            }
            if (axis == null) {
                continue;
            }
            int dx = -(int) Math.signum(axis.x);
            int dz = -(int) Math.signum(axis.z);
            if (dx == 0 && dz == 0) {
                continue;
            }
            return Optional.of(new DirectionStep(dx, dz));
        }
        return Optional.empty();
    }

    /**
     * Only stations have an exit direction: it points from the village of their station candidate
     * towards the station.
     */
    private static Optional<DirectionStep> stationExitDirection(RailwaySavedData data, RailAnchor source) {
        if (source.kind() != AnchorKind.STATION) {
            return Optional.empty();
        }
        return data.stationCandidateForStation(source.id())
                .map(candidate -> cardinal(
                        source.pos().getX() - candidate.villagePos().getX(),
                        source.pos().getZ() - candidate.villagePos().getZ()));
    }

    /**
     * The same world seed hash and centre always yield the same step; the low two bits of the
     * mixed value select one of four directions.
     */
    private static DirectionStep deterministicDirection(RailwaySavedData data, BlockPos center) {
        long mixed = data.worldSeedHash()
                ^ (center.getX() * 0x9E3779B97F4A7C15L)
                ^ (center.getZ() * 0xC2B2AE3D27D4EB4FL);
        return switch ((int) (mixed & 3L)) {
            case 0 -> new DirectionStep(1, 0);
            case 1 -> new DirectionStep(-1, 0);
            case 2 -> new DirectionStep(0, 1);
            default -> new DirectionStep(0, -1);
        };
    }

    /**
     * Keeps only the dominant axis, with ties going to X; (-5,5) gives (-1,0), and a zero offset
     * gives (1,0).
     */
    private static DirectionStep cardinal(int dx, int dz) {
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) {
            return new DirectionStep(Integer.signum(dx), 0);
        }
        if (dz != 0) {
            return new DirectionStep(0, Integer.signum(dz));
        }
        return new DirectionStep(1, 0);
    }

    /**
     * Example: 16 expand-step chunks give 256, which is kept under the 512 cap; a 200-block radius
     * lowers it to 200; the dynamic edge limit then applies last. That last limit can push the
     * result below 128.
     */
    private static int growthSegmentLength(int radiusBlocks) {
        int preferred = Math.max(MIN_GROWTH_SEGMENT_BLOCKS,
                Config.IDLE_PLAN_EXPAND_STEP_CHUNKS.get() * 16);
        preferred = Math.min(preferred, MAX_GROWTH_SEGMENT_BLOCKS);
        preferred = Math.min(preferred, Math.max(MIN_GROWTH_SEGMENT_BLOCKS, radiusBlocks));
        return Math.min(preferred, Config.MAX_DYNAMIC_EDGE_LENGTH_BLOCKS.get());
    }

    /**
     * Y comes from RouteHeightSampler.surface at that column.
     */
    private static BlockPos surfacePos(ServerLevel level, int x, int z) {
        return new BlockPos(x, RouteHeightSampler.surface(level, x, z), z);
    }

    /**
     * Counts each non-fatal edge at both endpoints, except that a released unbuilt station
     * reservation does not count at its track end. Anchors with no such edge are absent from the
     * map, so callers default to 0.
     */
    private static Map<UUID, Integer> activeDegrees(RailwaySavedData data) {
        Map<UUID, Integer> degrees = new HashMap<>();
        for (RailEdge edge : data.edges()) {
            if (edge.state() == EdgeState.FAILED_FATAL) {
                continue;
            }
            if (!releasesUnbuiltStationReservation(data, edge, edge.from())) {
                degrees.merge(edge.from(), 1, Integer::sum);
            }
            if (!releasesUnbuiltStationReservation(data, edge, edge.to())) {
                degrees.merge(edge.to(), 1, Integer::sum);
            }
        }
        return degrees;
    }

    /**
     * An endpoint whose anchor is missing counts as outside; the plan's horizontal segments are
     * checked after the endpoints.
     */
    private static boolean edgeTouchesRadius(RailwaySavedData data, RailEdge edge, BlockPos center, long radiusSquared) {
        if (data.anchor(edge.from()).map(anchor -> anchor.pos().distSqr(center) <= radiusSquared).orElse(false)
                || data.anchor(edge.to()).map(anchor -> anchor.pos().distSqr(center) <= radiusSquared).orElse(false)) {
            return true;
        }
        return edge.plan() != null && planTouchesRadius(edge.plan(), center, radiusSquared);
    }

    /**
     * Checks the plan's map line segments horizontally only, so a route passing high above or
     * below the centre still counts as touching.
     */
    static boolean planTouchesRadius(RailPlan plan, BlockPos center, long radiusSquared) {
        for (RailPlan.LineSegment segment : plan.lineSegmentsForMap()) {
            if (horizontalDistanceSquared(segment.first(), segment.second(), center) <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the squared XZ distance from the point to the segment by clamping the projection to
     * [0,1]. For the segment (0,0)-(10,0) and the point (15,3), the projection 1.5 clamps to 1, so
     * the nearest point is (10,0) and the result is 25 + 9 = 34. A zero-length segment uses its
     * single point.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second, BlockPos point) {
        double dx = second.getX() - first.getX();
        double dz = second.getZ() - first.getZ();
        double lengthSquared = dx * dx + dz * dz;
        if (lengthSquared == 0.0D) {
            double px = point.getX() - first.getX();
            double pz = point.getZ() - first.getZ();
            return px * px + pz * pz;
        }
        double projection = ((point.getX() - first.getX()) * dx + (point.getZ() - first.getZ()) * dz) / lengthSquared;
        projection = Math.max(0.0D, Math.min(1.0D, projection));
        double nearestX = first.getX() + projection * dx;
        double nearestZ = first.getZ() + projection * dz;
        double px = point.getX() - nearestX;
        double pz = point.getZ() - nearestZ;
        return px * px + pz * pz;
    }

    private static boolean sameHorizontal(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }

    /**
     * Plans at most one merge edge per call, choosing the cheapest pair of frontier nodes in
     * different components; returns 1 or 0.
     */
    public static int planNearbyNetworkMerges(RailwaySavedData data, int maxDistanceBlocks) {
        Map<UUID, Integer> degrees = activeDegrees(data);
        List<RailAnchor> growthNodes = data.anchors().stream()
                .filter(anchor -> isGrowthNode(anchor.kind()))
                .toList();
        Components components = Components.from(data, growthNodes);
        // Sorting by degree, then id, puts isolated nodes first, so those survive the
        // 256-candidate limit ahead of degree-one ends.
        List<RailAnchor> candidates = growthNodes.stream()
                .filter(anchor -> anchor.kind() != AnchorKind.STATION || isSelectedStation(data, anchor))
                .filter(anchor -> data.isAnchorConnected(anchor.id()))
                .filter(anchor -> degrees.getOrDefault(anchor.id(), 0) <= 1)
                .filter(anchor -> isExposedFrontier(data, components, growthNodes, anchor))
                .sorted(Comparator.<RailAnchor>comparingInt(anchor -> degrees.getOrDefault(anchor.id(), 0))
                        .thenComparing(anchor -> anchor.id().toString()))
                .limit(MAX_MERGE_CANDIDATES)
                .toList();
        if (candidates.size() < 2) {
            return 0;
        }

        RailAnchor bestFirst = null;
        RailAnchor bestSecond = null;
        double bestCost = Double.MAX_VALUE;
        for (int i = 0; i < candidates.size(); i++) {
            RailAnchor first = candidates.get(i);
            for (int j = i + 1; j < candidates.size(); j++) {
                RailAnchor second = candidates.get(j);
                // A pair is skipped when both nodes are already joined, when any edge exists
                // between them (even a fatal one), when they share a column, or when they are
                // beyond the Manhattan limit.
                if (components.same(first.id(), second.id())
                        || data.edgeBetween(first.id(), second.id()).isPresent()
                        || sameHorizontal(first.pos(), second.pos())
                        || !withinAttachDistance(first, second, maxDistanceBlocks)) {
                    continue;
                }
                double cost = routeAttachCost(first, second);
                if (cost < bestCost) {
                    bestCost = cost;
                    bestFirst = first;
                    bestSecond = second;
                }
            }
        }

        if (bestFirst == null || bestSecond == null) {
            return 0;
        }
        if (createEdge(data, bestFirst, bestSecond).isEmpty()) {
            return 0;
        }
        LogGate.devInfo("Planned railway merge edge between network components at {} and {} (maxDistance={})",
                bestFirst.pos().toShortString(), bestSecond.pos().toShortString(), maxDistanceBlocks);
        return 1;
    }

    private static boolean isDestination(AnchorKind kind) {
        return kind == AnchorKind.STATION || kind == AnchorKind.TRACK_CONNECTION;
    }

    private static boolean isGrowthNode(AnchorKind kind) {
        return kind == AnchorKind.SPAWN || isDestination(kind);
    }

    /**
     * Track connections always pass. A station passes only when its candidate is both selected and
     * placed; a station without a candidate fails.
     */
    private static boolean isSelectedStation(RailwaySavedData data, RailAnchor anchor) {
        if (anchor.kind() == AnchorKind.TRACK_CONNECTION) {
            return true;
        }
        return data.stationCandidateForStation(anchor.id())
                .map(candidate -> candidate.selected() && candidate.placed())
                .orElse(false);
    }

    /**
     * The flag picks both the network precondition (live versus backbone) and the partner rule
     * inside findSafeTrackFrontier (connected versus merely in the active topology). No radius
     * limit applies here.
     */
    private static Optional<RailEdge> connectToPlannedNetwork(
            RailwaySavedData data,
            RailAnchor target,
            boolean requireFinishedBackbone,
            int maxDistanceBlocks
    ) {
        if (requireFinishedBackbone && !data.hasLiveNetwork()) {
            return Optional.empty();
        }
        if (!requireFinishedBackbone && !data.hasNetworkBackbone()) {
            return Optional.empty();
        }

        Optional<RailAnchor> partner = findSafeTrackFrontier(
                data, target, requireFinishedBackbone, maxDistanceBlocks, null, Long.MAX_VALUE);

        if (partner.isEmpty() || data.hasEdgeBetween(target.id(), partner.get().id())) {
            return Optional.empty();
        }
        return createEdge(data, target, partner.get());
    }

    private static Optional<RailAnchor> findSafeTrackFrontier(
            RailwaySavedData data,
            RailAnchor target,
            boolean requireFinished,
            int maxDistanceBlocks,
            BlockPos center,
            long radiusSquared
    ) {
        // Chooses the cheapest track connection that is a free frontier of a different component
        // within the Manhattan limit. Both the degree check (at most 1) and the exposure check
        // must pass, and no edge of any state may already join it to the target.
        Map<UUID, Integer> degrees = activeDegrees(data);
        List<RailAnchor> growthNodes = data.anchors().stream()
                .filter(anchor -> isGrowthNode(anchor.kind()))
                .toList();
        Components components = Components.from(data, growthNodes);
        // Track connections owned by another unfinished edge are skipped.
        return growthNodes.stream()
                .filter(anchor -> anchor.kind() == AnchorKind.TRACK_CONNECTION)
                .filter(anchor -> !anchor.id().equals(target.id()))
                .filter(anchor -> requireFinished ? data.isAnchorConnected(anchor.id()) : isAnchorInActiveTopology(data, anchor.id()))
                .filter(anchor -> !hasUnfinishedIncidentEdge(data, anchor.id()))
                .filter(anchor -> center == null || anchor.pos().distSqr(center) <= radiusSquared)
                .filter(anchor -> degrees.getOrDefault(anchor.id(), 0) <= 1)
                .filter(anchor -> isExposedFrontier(data, components, growthNodes, anchor))
                .filter(anchor -> !components.same(target.id(), anchor.id()))
                .filter(anchor -> data.edgeBetween(target.id(), anchor.id()).isEmpty())
                .filter(anchor -> withinAttachDistance(target, anchor, maxDistanceBlocks))
                .min(Comparator.comparingDouble(anchor -> routeAttachCost(target, anchor)));
    }

    /**
     * Whether any edge that is not FAILED_FATAL touches the anchor.
     */
    private static boolean hasNonFatalIncidentEdge(RailwaySavedData data, UUID anchorId) {
        // DONE and FAILED_RETRYABLE edges both count, so only fatal edges leave an anchor free.
        return data.edges().stream()
                .anyMatch(edge -> edge.state() != EdgeState.FAILED_FATAL
                        && (edge.from().equals(anchorId) || edge.to().equals(anchorId)));
    }

    /**
     * Whether the anchor is touched by an edge that is neither DONE nor
     * FAILED_FATAL, ignoring released unbuilt station reservations.
     */
    static boolean hasUnfinishedIncidentEdge(RailwaySavedData data, UUID anchorId) {
        // The release rule lets a track connection accept a new edge while a station attempt on it
        // has failed without building anything.
        return data.edges().stream()
                .anyMatch(edge -> edge.state() != EdgeState.DONE
                        && edge.state() != EdgeState.FAILED_FATAL
                        && (edge.from().equals(anchorId) || edge.to().equals(anchorId))
                        && !releasesUnbuiltStationReservation(data, edge, anchorId));
    }

    /**
     * A FAILED_RETRYABLE edge without a plan and without placed pieces that
     * joins a track connection to a station does not occupy the track
     * connection endpoint.
     */
    private static boolean releasesUnbuiltStationReservation(
            RailwaySavedData data,
            RailEdge edge,
            UUID endpointId
    ) {
        // Only a retryable failure with no plan and no placed piece, where nextPiece is 0, can
        // release the reservation.
        if (edge.state() != EdgeState.FAILED_RETRYABLE
                || edge.plan() != null
                || edge.nextPiece() != 0) {
            return false;
        }
        RailAnchor endpoint = data.anchor(endpointId).orElse(null);
        if (endpoint == null || endpoint.kind() != AnchorKind.TRACK_CONNECTION) {
            return false;
        }
        // The other end is taken relative to endpointId, so the rule applies whichever way the
        // edge is oriented.
        UUID otherId = edge.from().equals(endpointId) ? edge.to() : edge.from();
        return data.anchor(otherId)
                .map(other -> other.kind() == AnchorKind.STATION)
                .orElse(false);
    }

    /**
     * The anchor check uses 3D distSqr, while the plan check measures horizontal distance to the
     * route segments.
     */
    private static boolean hasLocalTrackAnchor(RailwaySavedData data, BlockPos center, long radiusSquared) {
        if (data.anchors().stream().anyMatch(anchor -> anchor.kind() == AnchorKind.TRACK_CONNECTION
                && anchor.pos().distSqr(center) <= radiusSquared)) {
            return true;
        }
        return data.edges().stream()
                .filter(edge -> edge.state() != EdgeState.FAILED_FATAL)
                .map(RailEdge::plan)
                .filter(Objects::nonNull)
                .anyMatch(plan -> planTouchesRadius(plan, center, radiusSquared));
    }

    /**
     * Any non-failed edge counts, including ones not yet built.
     */
    private static boolean isAnchorInActiveTopology(RailwaySavedData data, UUID anchorId) {
        return data.edges().stream()
                .anyMatch(edge -> participatesInTopology(edge)
                        && (edge.from().equals(anchorId) || edge.to().equals(anchorId)));
    }

    /**
     * Both failure states are excluded, so DONE and in-progress edges alone shape components,
     * outward directions and neighbours.
     */
    private static boolean participatesInTopology(RailEdge edge) {
        return edge.state() != EdgeState.FAILED_FATAL && edge.state() != EdgeState.FAILED_RETRYABLE;
    }

    /**
     * Manhattan distance in X and Z only; (0,0) to (300,200) is 500.
     */
    private static boolean withinAttachDistance(RailAnchor target, RailAnchor anchor, int maxDistanceBlocks) {
        return Math.abs(target.pos().getX() - anchor.pos().getX())
                + Math.abs(target.pos().getZ() - anchor.pos().getZ()) <= maxDistanceBlocks;
    }

    /**
     * Squaring the Manhattan distance makes long links far costlier than the diagonal term. An
     * offset of (300,200) costs 250000 + 50 = 250050, while (500,0) costs 250000. The cast to
     * double happens before the multiply, so it cannot overflow int.
     */
    private static double routeAttachCost(RailAnchor target, RailAnchor anchor) {
        int dx = target.pos().getX() - anchor.pos().getX();
        int dz = target.pos().getZ() - anchor.pos().getZ();
        int manhattan = Math.abs(dx) + Math.abs(dz);
        // Slight extra cost for diagonal offsets.
        int diagonalPenalty = Math.min(Math.abs(dx), Math.abs(dz)) / 4;
        return (double) manhattan * manhattan + diagonalPenalty;
    }

    /**
     * A square box on X and Z, with Y ignored; a corner station at distance (r, r) still
     * qualifies.
     */
    private static boolean withinInitialRadius(RailAnchor spawn, RailAnchor station, int radiusBlocks) {
        return Math.abs(station.pos().getX() - spawn.pos().getX()) <= radiusBlocks
                && Math.abs(station.pos().getZ() - spawn.pos().getZ()) <= radiusBlocks;
    }

    /**
     * The single point where edges are added; callers treat an empty result as a refusal and move
     * on.
     */
    private static Optional<RailEdge> createEdge(RailwaySavedData data, RailAnchor from, RailAnchor to) {
        // A track connection endpoint still owned by an unfinished edge gets
        // no further edge until that edge is DONE or FAILED_FATAL.
        if ((from.kind() == AnchorKind.TRACK_CONNECTION && hasUnfinishedIncidentEdge(data, from.id()))
                || (to.kind() == AnchorKind.TRACK_CONNECTION && hasUnfinishedIncidentEdge(data, to.id()))) {
            LogGate.devDebug("Deferred railway route {} -> {} because a track connection endpoint is still owned by an unfinished edge",
                    from.pos().toShortString(), to.pos().toShortString());
            return Optional.empty();
        }
        // Any existing edge between the pair blocks a new one, whatever its state.
        Optional<RailEdge> previous = data.edgeBetween(from.id(), to.id());
        if (previous.isPresent()) {
            // Never plan a second edge between the same pair; a fatal one is
            // only logged.
            if (previous.get().state() == EdgeState.FAILED_FATAL) {
                LogGate.devDebug("Rejected automatic replan of fatal railway edge {} between {} and {}; another endpoint pair is required",
                        previous.get().id(), from.pos().toShortString(), to.pos().toShortString());
            }
            return Optional.empty();
        }
        RailEdge edge = data.addEdge(RailEdge.create(from.id(), to.id()));
        // The edge is oriented from the first argument, so callers choose the direction by
        // argument order.
        edge.orientFrom(from.id());
        // Reports the change to the saved data after the edge and its orientation are both set.
        data.changed();
        LogGate.devInfo("Planned railway route {} from {} {} to {} {}", edge.id(),
                from.kind(), from.pos().toShortString(), to.kind(), to.pos().toShortString());
        return Optional.of(edge);
    }

    /**
     * A step in X and Z; every value built in this class has exactly one of the two set to ±1.
     */
    record DirectionStep(int dx, int dz) {
    }

    /**
     * Union-find over anchor ids, rebuilt per call from non-failed edges; find compresses paths,
     * and there is no rank balancing.
     */
    private static final class Components {

        /**
         * Maps each id to its parent; a root maps to itself.
         */
        private final Map<UUID, UUID> parent = new HashMap<>();

        static Components from(RailwaySavedData data, List<RailAnchor> anchors) {
            Components components = new Components();
            for (RailAnchor anchor : anchors) {
                components.add(anchor.id());
            }
            for (RailEdge edge : data.edges()) {
                if (!participatesInTopology(edge)) {
                    continue;
                }
                // Endpoints are added even when they are not growth nodes, so every anchor touched
                // by a topology edge takes part in the union.
                components.add(edge.from());
                components.add(edge.to());
                components.union(edge.from(), edge.to());
            }
            return components;
        }

        void add(UUID id) {
            parent.putIfAbsent(id, id);
        }

        boolean same(UUID first, UUID second) {
            return find(first).equals(find(second));
        }

        void union(UUID first, UUID second) {
            UUID a = find(first);
            UUID b = find(second);
            if (!a.equals(b)) {
                // Hangs the first root under the second; which root ends up on top does not affect
                // same().
                parent.put(a, b);
            }
        }

        /**
         * An unknown id is registered as its own singleton, so same() on an unseen id is true only
         * when both ids are equal.
         */
        UUID find(UUID id) {
            UUID current = parent.get(id);
            if (current == null) {
                parent.put(id, id);
                return id;
            }
            if (current.equals(id)) {
                return current;
            }
            // Path compression points every visited id directly at its root, which shortens later
            // lookups.
            UUID root = find(current);
            parent.put(id, root);
            return root;
        }
    }
}
