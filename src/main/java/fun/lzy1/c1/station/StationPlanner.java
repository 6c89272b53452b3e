/*
 * Chooses where a village's station goes and records it in saved data. Registration seeds a random
 * generator from the world seed and village position, so the same world and village get the same
 * selection roll and starting rotation. It then scans distances, rotations and sideways offsets
 * until StationPlacer reports no unsafe reason. Relocation reruns a wider scan for an existing
 * candidate, first requiring a through layout and then accepting a branch one. Both add a new
 * STATION anchor and store the resulting candidate.
 */
package fun.lzy1.c1.station;

import fun.lzy1.c1.Config;
import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.solve.RouteHeightSampler;

import java.util.Optional;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;

public final class StationPlanner {
    /**
     * The first search distance is the configured clearance capped at this value. A clearance of
     * 64 starts at 48, and a clearance of 32 starts at 32.
     */
    private static final int DEFAULT_VILLAGE_EDGE_DISTANCE = 48;
    private static final int DISTANCE_STEP = 16;
    private static final int MAX_DISTANCE_STEPS = 7;
    /**
     * Sideways shifts alternate sides and widen, so spots in line with the village are tried
     * first.
     */
    private static final int[] LATERAL_OFFSETS = {0, 16, -16, 32, -32, 48, -48};

    private StationPlanner() {
    }

    /**
     * If the village already has a stored candidate, that candidate is returned, so repeat calls
     * neither reroll nor add anchors. force marks the station selected whatever the probability
     * roll gives.
     */
    public static StationCandidate registerVillageStation(ServerLevel level, RailwaySavedData data, RailAnchor village, boolean force) {
        Optional<StationCandidate> existing = data.stationCandidateForVillage(village.id());
        if (existing.isPresent()) {
            return existing.get();
        }

        // Draw order matters. nextDouble decides selection and nextInt picks the base rotation, so
        // reordering the draws changes results for the same seed and village.
        SplittableRandom random = new SplittableRandom(mix(level.getSeed(), village.pos().getX(), village.pos().getZ()));
        boolean selected = force || random.nextDouble() < Config.VILLAGE_STATION_PROBABILITY.get();
        Rotation baseRotation = switch (random.nextInt(4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        ResourceLocation template = StationTemplateResolver.resolve(level.getBiome(village.pos()));
        BlockPos stationPos = null;
        Rotation selectedRotation = baseRotation;
        int configuredDistance = Config.STATION_VILLAGE_CLEARANCE.get();
        int baseDistance = Math.min(configuredDistance, DEFAULT_VILLAGE_EDGE_DISTANCE);

        // Tries up to 7 distances (base to base+96), each in 4 rotations starting from the random
        // one and at 7 lateral offsets, 196 positions in all. The first with no unsafe reason
        // wins, and the breaks end the scan.
        for (int distanceStep = 0; distanceStep < MAX_DISTANCE_STEPS && stationPos == null; distanceStep++) {
            int distance = baseDistance + distanceStep * DISTANCE_STEP;
            for (int rotationStep = 0; rotationStep < 4; rotationStep++) {
                Rotation candidateRotation = rotate(baseRotation, rotationStep);
                for (int lateral : LATERAL_OFFSETS) {
                    BlockPos candidatePos = stationPos(level, village.pos(), candidateRotation, distance, lateral);
                    if (StationPlacer.unsafeReason(level, data, template, candidatePos, candidateRotation, null).isEmpty()) {
                        stationPos = candidatePos;
                        selectedRotation = candidateRotation;
                        break;
                    }
                }
                if (stationPos != null) {
                    break;
                }
            }
        }
        // If every position is unsafe, the station is still placed at the base rotation and base
        // distance with no lateral shift, without a further check.
        if (stationPos == null) {
            stationPos = stationPos(level, village.pos(), selectedRotation, baseDistance, 0);
        }
        RailAnchor stationAnchor = data.addAnchor(RailAnchor.create(AnchorKind.STATION, stationPos));
        StationCandidate candidate = StationCandidate.create(
                village.id(),
                stationAnchor.id(),
                village.pos(),
                stationPos,
                selectedRotation,
                template,
                selected,
                force);
        data.addStationCandidate(candidate);
        // Logged clearance is the Manhattan distance from the village. For example, 48 forward and
        // 16 sideways logs 64.
        LogGate.devInfo(
                "Registered station candidate {} for village {} at {} -> {} selected={} forced={} rotation={} clearance={} configuredClearance={}",
                candidate.id(),
                village.id(),
                village.pos().toShortString(),
                stationPos.toShortString(),
                selected,
                force,
                selectedRotation,
                Math.abs(stationPos.getX() - village.pos().getX()) + Math.abs(stationPos.getZ() - village.pos().getZ()),
                configuredDistance);
        return candidate;
    }

    /**
     * Returns empty if the village anchor is gone or no position passes. Relocation scans 15
     * distances (up to base+224) and passes the candidate's own id to the checks. It skips the
     * current position, so a success always moves the station.
     */
    public static Optional<StationCandidate> relocateSelectedStation(ServerLevel level, RailwaySavedData data, StationCandidate candidate) {
        Optional<RailAnchor> village = data.anchor(candidate.villageAnchor());
        if (village.isEmpty()) {
            return Optional.empty();
        }
        int configuredDistance = Config.STATION_VILLAGE_CLEARANCE.get();
        int baseDistance = Math.min(configuredDistance, DEFAULT_VILLAGE_EDGE_DISTANCE);
        // Every through position is tried before any branch position, so a farther through layout
        // beats a nearer branch one.
        for (boolean requireThrough : new boolean[] {true, false}) {
            for (int distanceStep = 0; distanceStep < 15; distanceStep++) {
                int distance = baseDistance + distanceStep * DISTANCE_STEP;
                for (int rotationStep = 0; rotationStep < 4; rotationStep++) {
                    Rotation candidateRotation = rotate(candidate.rotation(), rotationStep);
                    for (int lateral : LATERAL_OFFSETS) {
                        BlockPos candidatePos = stationPos(level, village.get().pos(), candidateRotation, distance, lateral);
                        if (!candidatePos.equals(candidate.stationPos())) {
                            Optional<String> unsafe = requireThrough
                                    ? StationPlacer.unsafeReason(level, data, candidate.template(), candidatePos, candidateRotation, candidate.id())
                                    : StationPlacer.branchUnsafeReason(level, data, candidate.template(), candidatePos, candidateRotation, candidate.id());
                            if (unsafe.isPresent()) {
                                continue;
                            }
                            // The relocated candidate replaces the stored one and refers to a
                            // fresh anchor at the new position.
                            RailAnchor stationAnchor = data.addAnchor(RailAnchor.create(AnchorKind.STATION, candidatePos));
                            StationCandidate relocated = candidate.relocated(stationAnchor.id(), candidatePos, candidateRotation);
                            data.updateStationCandidate(relocated);
                            LogGate.devInfo(
                                    "Relocated station candidate {} for village {} from {} to {} rotation={} clearance={} lateral={} mode={} after full station-and-approach preflight",
                                    candidate.id(),
                                    candidate.villageAnchor(),
                                    candidate.stationPos().toShortString(),
                                    candidatePos.toShortString(),
                                    candidateRotation,
                                    Math.abs(candidatePos.getX() - village.get().pos().getX()) + Math.abs(candidatePos.getZ() - village.get().pos().getZ()),
                                    lateral,
                                    requireThrough ? "through" : "branch");
                            return Optional.of(relocated);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Applies clockwise quarter turns, wrapping around. For example, CLOCKWISE_180 turned 2 steps
     * gives NONE.
     */
    private static Rotation rotate(Rotation initial, int steps) {
        Rotation result = initial;
        for (int i = 0; i < steps; i++) {
            result = switch (result) {
                case NONE -> Rotation.CLOCKWISE_90;
                case CLOCKWISE_90 -> Rotation.CLOCKWISE_180;
                case CLOCKWISE_180 -> Rotation.COUNTERCLOCKWISE_90;
                case COUNTERCLOCKWISE_90 -> Rotation.NONE;
            };
        }
        return result;
    }

    /**
     * Moves along one axis by distance: NONE +z, CLOCKWISE_90 +x, CLOCKWISE_180 -z,
     * COUNTERCLOCKWISE_90 -x.
     */
    private static BlockPos stationPos(ServerLevel level, BlockPos villagePos, Rotation rotation, int distance, int lateral) {
        int dx = switch (rotation) {
            case CLOCKWISE_90 -> distance;
            case COUNTERCLOCKWISE_90 -> -distance;
            default -> 0;
        };
        int dz = switch (rotation) {
            case NONE -> distance;
            case CLOCKWISE_180 -> -distance;
            default -> 0;
        };
        // Dividing by the distance leaves a unit vector perpendicular to the forward offset, and
        // max(1, ...) avoids dividing by zero. For NONE at distance 48, lateralX is -1, so village
        // (100, 200) with lateral 16 gives x=84, z=248.
        int lateralX = -dz / Math.max(1, distance);
        int lateralZ = dx / Math.max(1, distance);
        int x = villagePos.getX() + dx + lateralX * lateral;
        int z = villagePos.getZ() + dz + lateralZ * lateral;
        int y = RouteHeightSampler.surface(level, x, z);
        // Clamps the surface height to between 4 above the build floor and 16 below the build
        // ceiling.
        return new BlockPos(x, Mth.clamp(y, level.getMinBuildHeight() + 4, level.getMaxBuildHeight() - 16), z);
    }

    // Deterministic SplitMix64-style hash of the world seed and village position.
    private static long mix(long seed, int x, int z) {
        // Each int coordinate is widened to long before multiplying, so the products do not wrap
        // at int range.
        long value = seed ^ 0x9E3779B97F4A7C15L;
        value ^= x * 0xBF58476D1CE4E5B9L;
        value = Long.rotateLeft(value, 27);
        value ^= z * 0x94D049BB133111EBL;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
