/*
 * Tests station placement on a world that is built but never started. The candidate helper records
 * a village anchor and a station anchor at the same surface position and adds a plains-template
 * candidate, which can be marked as forced. The first test places one station for each rotation,
 * far apart, after loading the chunks around it. It checks the track shape at both ports, that no
 * track lies just outside the near port, and that a lead anchor sits 32 blocks out from the far
 * port. The second test checks that the blocking pass places candidates inside the spawn square,
 * plus forced candidates anywhere.
 */
package fun.lzy1.c1.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.StationCandidate;
import fun.lzy1.c1.materialize.CorridorChunkLoader;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.solve.RouteHeightSampler;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Station rules: the template's ports and leads per rotation, and the spawn square of the blocking pass. */
class StationRulesTest {
    @TempDir
    Path world;

    /**
     * The village and station anchors share one surface position, which is also passed twice to
     * the candidate; forced is the only flag that varies between callers.
     */
    private static StationCandidate candidate(ServerLevel level, RailwaySavedData data, int x, int z, Rotation rotation, boolean forced) {
        BlockPos pos = new BlockPos(x, RouteHeightSampler.surface(level, x, z), z);
        RailAnchor village = data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, pos));
        RailAnchor station = data.addAnchor(RailAnchor.create(AnchorKind.STATION, pos));
        return data.addStationCandidate(StationCandidate.create(village.id(), station.id(), pos, pos, rotation,
                StationTemplateResolver.PLAINS_STATION, true, forced));
    }

    /**
     * The candidate is looked up again by id, and its placed flag is read from the copy held in
     * the saved data.
     */
    private static boolean placed(RailwaySavedData data, StationCandidate candidate) {
        return data.stationCandidate(candidate.id()).orElseThrow().placed();
    }

    @Test
    void eachRotationPutsTheTemplateTrackBetweenItsPortsAndLeadsOutOfTheFarOne() {
        ServerLevel level = new MinecraftServer(world, 1L, 4).overworld();
        RailwaySavedData data = RailwaySavedData.get(level);
        Rotation[] rotations = Rotation.values();
        for (int i = 0; i < rotations.length; i++) {
            Rotation rotation = rotations[i];
            // Rotation i is placed at z = -900 + 400i (-900, -500, -100 and 300), at x = -700, so
            // each template has its own ground.
            StationCandidate station = candidate(level, data, -700, -900 + 400 * i, rotation, false);
            // The placement below only acts on loaded chunks, so a radius of 128 is loaded around
            // the station first.
            CorridorChunkLoader.ensureAround(level, station.stationPos(), 128);

            assertTrue(StationPlacer.placeExplorationStationIfLoaded(level, data, station), rotation.name());
            BlockPos near = station.stationPos();
            BlockPos far = StationGeometry.farPort(near, rotation);
            for (BlockPos port : new BlockPos[] {near, far}) {
                assertEquals(StationGeometry.trackShape(rotation), level.getBlockState(port).getValue(TrackBlock.SHAPE), rotation.name());
            }
            // The block one step outward from the near port holds no track, so no lead leaves the
            // near side.
            assertFalse(level.getBlockState(StationGeometry.outwardPoint(near, rotation, 1)).getBlock() instanceof ITrackBlock, rotation.name());
            BlockPos step = StationGeometry.farOutwardStep(rotation);
            // The lead end is the far port moved 32 steps along the far outward direction, and a
            // TRACK_CONNECTION anchor is expected at exactly that position.
            BlockPos leadEnd = far.offset(step.getX() * 32, 0, step.getZ() * 32);
            assertTrue(data.anchors().stream().anyMatch(anchor -> anchor.kind() == AnchorKind.TRACK_CONNECTION
                    && anchor.pos().equals(leadEnd)), rotation.name());
        }
    }

    @Test
    void blockingPassPlacesStationsInsideTheSpawnSquareAndForcedOnesAnywhere() {
        ServerLevel level = new MinecraftServer(world, 1L, 4).overworld();
        RailwaySavedData data = RailwaySavedData.get(level);
        BlockPos spawn = level.getSharedSpawnPos();
        // 16 chunks of 16 blocks gives 256, the half-side of the square around spawn.
        int edge = 16 * 16;
        // The corner candidate is 216 blocks east and 216 north of spawn, which is inside the
        // square; the outside one is 296 west, which is outside; the forced one is 456 south, also
        // outside.
        StationCandidate corner = candidate(level, data, spawn.getX() + edge - 40, spawn.getZ() - edge + 40, Rotation.NONE, false);
        StationCandidate outside = candidate(level, data, spawn.getX() - edge - 40, spawn.getZ(), Rotation.NONE, false);
        StationCandidate forced = candidate(level, data, spawn.getX() - 40, spawn.getZ() + edge + 200, Rotation.NONE, true);

        // Of the three candidates, two are placed: the one inside the square and the forced one
        // outside it.
        assertEquals(2, StationPlacer.placeInitialSelectedStationsBlocking(level, data));
        assertTrue(placed(data, corner));
        assertFalse(placed(data, outside));
        assertTrue(placed(data, forced));
    }
}
