/*
 * Finds railway anchors in the overworld. It adds an anchor on the surface above the shared spawn,
 * then runs village structure searches from a grid of sample points around spawn. Each anchor is
 * stored through the saved data and returned. Every village found is then registered as a station
 * candidate, and the one nearest spawn is passed as forced. The scan's game time is recorded at
 * the end, and any other dimension returns an empty list without touching the data.
 */
package fun.lzy1.c1.scan;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.station.StationPlanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AnchorScanner {
    private AnchorScanner() {
    }

    /** @return anchors discovered in this scan */
    public static List<RailAnchor> scan(ServerLevel level, RailwaySavedData data) {
        if (level.dimension() != Level.OVERWORLD) {
            return List.of();
        }

        List<RailAnchor> discovered = new ArrayList<>();
        BlockPos spawn = level.getSharedSpawnPos();
        int radiusChunks = Config.INITIAL_PLANNING_RADIUS_CHUNKS.get();

        Automaticrailwaygeneration.LOGGER.info(
                "Starting bounded overworld anchor scan around spawn {} with radius {} chunks",
                spawn.toShortString(), radiusChunks);

        // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so the anchor sits on the
        // top surface, ignoring leaves, rather than at the stored spawn Y.
        int spawnY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        BlockPos spawnAnchorPos = new BlockPos(spawn.getX(), spawnY, spawn.getZ());
        // The value returned by addAnchor is what gets collected, not the proposal passed in.
        discovered.add(data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, spawnAnchorPos)));

        // The per-search radius in chunks is half the planning radius, but never below 16. For
        // example, 64 gives 32 and 20 gives 16. It also sets the grid spacing in samplePoints.
        int locateRadius = Math.max(16, radiusChunks / 2);

        // Searches from neighbouring sample points can return the same village, so a proposal
        // whose id was already seen in this scan is skipped and not counted twice.
        Set<UUID> seen = new HashSet<>();
        List<RailAnchor> villagesFound = new ArrayList<>();
        for (BlockPos point : samplePoints(spawn, radiusChunks, locateRadius)) {
            // A null result means no village lies within locateRadius chunks of this point.
            BlockPos structure = level.findNearestMapStructure(
                    Objects.requireNonNull(StructureTags.VILLAGE),
                    Objects.requireNonNull(point),
                    locateRadius,
                    false
            );
            if (structure == null) {
                continue;
            }

            RailAnchor proposal = RailAnchor.create(AnchorKind.VILLAGE, structure);
            if (!seen.add(proposal.id())) {
                continue;
            }

            RailAnchor anchor = data.addAnchor(proposal);
            discovered.add(anchor);
            villagesFound.add(anchor);
            LogGate.devInfo("Anchor scan found village at {}", structure.toShortString());
        }

        // The village nearest spawn by squared distance becomes forced; when several are equally
        // near, the first found wins. With no villages it is null, so no candidate is registered
        // as forced.
        RailAnchor forced = villagesFound.stream()
                .min(Comparator.comparingDouble(a -> a.pos().distSqr(spawn)))
                .orElse(null);
        int selectedStations = 0;
        for (RailAnchor village : villagesFound) {
            // Every village gets a candidate, but only the forced one gets true. selectedStations
            // counts whatever the planner marks selected.
            StationCandidate candidate = StationPlanner.registerVillageStation(level, data, village, village.equals(forced));
            if (candidate.selected()) {
                selectedStations++;
            }
            LogGate.devInfo(
                    "Village station candidate {} at {} selected={} forced={} rotation={} template={}",
                    candidate.id(),
                    candidate.stationPos().toShortString(),
                    candidate.selected(),
                    candidate.forced(),
                    candidate.rotation(),
                    candidate.template());
        }

        if (villagesFound.isEmpty()) {
            Automaticrailwaygeneration.LOGGER.warn(
                    "Anchor scan found no village within {} chunks of spawn; no automatic edge can be planned yet",
                    radiusChunks);
        }

        data.scannedAt(level.getGameTime());

        Automaticrailwaygeneration.LOGGER.info(
                "Anchor scan completed with {} persisted anchors ({} villages, {} selected station candidates)",
                data.anchors().size(),
                villagesFound.size(),
                selectedStations);
        // The spawn anchor comes first, followed by villages in discovery order.
        return discovered;
    }

    /**
     * Builds a square grid from spawn minus to spawn plus the radius on both axes, stepping by one
     * search diameter, with spawn itself prepended. For example, radius 64 gives a 1024-block
     * half-width and a 1024-block step. That yields offsets -1024, 0 and 1024 per axis, so 9 grid
     * points plus spawn make 10.
     */
    private static List<BlockPos> samplePoints(BlockPos spawn, int radiusChunks, int locateRadiusChunks) {
        int radiusBlocks = radiusChunks * 16;
        int minX = spawn.getX() - radiusBlocks;
        int maxX = spawn.getX() + radiusBlocks;
        int minZ = spawn.getZ() - radiusBlocks;
        int maxZ = spawn.getZ() + radiusBlocks;

        // The step equals the search diameter in blocks (2 × radius × 16), so neighbouring
        // searches meet edge to edge. The floor of 16 keeps the loops advancing if the radius is
        // 0.
        int spacingBlocks = Math.max(16, locateRadiusChunks * 2 * 16);
        List<BlockPos> points = new ArrayList<>();
        points.add(spawn);
        for (int x = minX; x <= maxX; x += spacingBlocks) {
            for (int z = minZ; z <= maxZ; z += spacingBlocks) {
                points.add(new BlockPos(x, 0, z));
            }
        }
        return points;
    }
}
