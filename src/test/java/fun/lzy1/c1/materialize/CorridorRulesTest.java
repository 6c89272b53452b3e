/*
 * Builds small block scenes in a fresh world and runs the corridor preparer on straight track and
 * on a curve. It then checks the exact cells that were cleared, kept or built. The first test
 * carves the gauge out of solid rock, removes a whole tree that reaches into it, and spares a
 * village house log that touches such a tree. The second test checks the brick deck and single
 * pillar for track over water, and that a submerged curve corridor is both empty and sealed on
 * every side.
 */
package fun.lzy1.c1.materialize;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.data.CurveBlueprint;
import fun.lzy1.c1.data.TrackPiece;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Corridor rules: the loading gauge is cut through rock, a tree touching it goes whole but not into a structure, a bridge over water stands on a pillar, and a tunnel under water is sealed. */
class CorridorRulesTest {
    /**
     * Every scene is built at this height, so it does not rely on the terrain below.
     */
    private static final int Y = 150;

    @TempDir
    Path world;
    private ServerLevel level;

    @BeforeEach
    void openWorld() {
        // Each test gets a new world in its own temporary folder, so scenes from one test never
        // touch another.
        level = new MinecraftServer(world, 1L, 4).overworld();
    }

    /**
     * Both corners are inclusive: fill(0,0,0,1,0,1, s) sets four blocks.
     */
    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
                }
            }
        }
    }

    private BlockState at(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void gaugeIsCutThroughRockAndATreeReachingIntoItIsRemovedWhole() {
        // The track goes into the middle of a stone block 11 wide, reaching from 3 below to 8
        // above track level.
        fill(-5, Y - 3, -5, 5, Y + 8, 5, Blocks.STONE.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(0, Y, 0), TrackShape.ZO, false), 1);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The gauge is a disc with squared distance of at most 5. For example, (1,2) gives
                // 5 and is cleared, while (2,2) gives 8 and stays stone.
                boolean gauge = dx * dx + dz * dz <= 5;
                // Six rows from track level up are checked; the floor just below and the roof at Y
                // + 6 must both stay stone.
                for (int y = Y; y < Y + 6; y++) {
                    assertTrue(at(dx, y, dz).isAir() == gauge, dx + "," + y + "," + dz);
                }
                assertTrue(at(dx, Y - 1, dz).is(Blocks.STONE) && at(dx, Y + 6, dz).is(Blocks.STONE));
            }
        }

        // The second scene sits at x 36..48, clear of the first one. Leaves fill x 40..44 and z
        // −2..2, and a log trunk stands at x 42.
        fill(36, Y - 1, -4, 48, Y - 1, 4, Blocks.STONE.defaultBlockState());
        fill(40, Y + 3, -2, 44, Y + 5, 2, Blocks.OAK_LEAVES.defaultBlockState());
        fill(42, Y, 0, 42, Y + 4, 0, Blocks.OAK_LOG.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(40, Y, 0), TrackShape.ZO, false), 1);
        // Even leaves at x 44, outside the gauge disc around x 40, must be gone, so any tree that
        // reaches the gauge is removed in full.
        for (int x = 40; x <= 44; x++) {
            for (int y = Y; y <= Y + 5; y++) {
                for (int z = -2; z <= 2; z++) {
                    assertFalse(at(x, y, z).is(BlockTags.LOGS) || at(x, y, z).is(BlockTags.LEAVES), x + "," + y + "," + z);
                }
            }
        }

        // A tree whose leaves touch the log corner of a village house: the tree goes, the house stays.
        BlockPos found = level.findNearestMapStructure(StructureTags.VILLAGE, BlockPos.ZERO, 32, false);
        BoundingBox house = level.structureManager().getStructureWithPieceAt(found, StructureTags.VILLAGE)
                .getPieces().get(1).getBoundingBox();
        int x = house.maxX();
        int z = house.maxZ();
        int logY = house.maxY() - 1;
        assertTrue(at(x, logY, z).is(Blocks.OAK_LOG));
        // Two leaves bridge the house corner to a five-high trunk at x + 3. Track at x + 5, four
        // blocks lower, reaches that trunk with its gauge.
        fill(x + 1, logY, z, x + 2, logY, z, Blocks.OAK_LEAVES.defaultBlockState());
        fill(x + 3, logY - 4, z, x + 3, logY, z, Blocks.OAK_LOG.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(x + 5, logY - 4, z), TrackShape.ZO, false), 1);
        assertTrue(at(x + 3, logY, z).isAir() && at(x + 1, logY, z).isAir());
        // The house log at the corner, and one two rows lower, must still stand, so tree removal
        // stops at the structure.
        assertTrue(at(x, logY, z).is(Blocks.OAK_LOG) && at(x, logY - 2, z).is(Blocks.OAK_LOG));
    }

    @Test
    void trackOverWaterGetsADeckAndAPillarDownToTheBed() {
        // Stone bed at Y − 12 with water up to Y − 2, which leaves Y − 1 as air under the track.
        fill(76, Y - 12, -4, 84, Y - 12, 4, Blocks.STONE.defaultBlockState());
        fill(76, Y - 11, -4, 84, Y - 2, 4, Blocks.WATER.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(80, Y, 0), TrackShape.ZO, false), 0);
        for (int dx = -2; dx <= 2; dx++) {
            // The deck is five bricks wide, from dx −2 to 2, just under track level.
            assertTrue(at(80 + dx, Y - 1, 0).is(Blocks.STONE_BRICKS), "deck " + dx);
        }
        // The pillar fills only the centre column down to the bed; x 82, two blocks aside, must
        // remain water.
        for (int y = Y - 11; y <= Y - 2; y++) {
            assertTrue(at(80, y, 0).is(Blocks.STONE_BRICKS), "pillar " + y);
            assertTrue(at(82, y, 0).is(Blocks.WATER), "beside the pillar " + y);
        }

        // A sharp curve under water: its wider corridor is cleared and still sealed against the water.
        fill(190, Y - 2, -12, 236, Y - 2, 36, Blocks.STONE.defaultBlockState());
        fill(190, Y - 1, -12, 236, Y + 10, 36, Blocks.WATER.defaultBlockState());
        // The curve starts at (200,Y,0) heading +x and ends at (224,Y,24) with direction vector
        // (0,0,−1).
        CurveBlueprint curve = new CurveBlueprint(new BlockPos(200, Y, 0), new BlockPos(224, Y, 24),
                new Vec3(1, 0, 0), new Vec3(0, 0, -1));
        RailCorridorPreparer.prepareCurve(level, curve);
        int radius = RailCorridorPreparer.curveCorridorRadius(curve);
        for (BlockPos center : RailCorridorPreparer.curveCenters(curve)) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos cell = center.offset(dx, 1, dz);
                    // Cells up to radius² + 1 in squared distance are checked, one row above each
                    // centre. For radius 3 that is distance² ≤ 10, so (3,1) counts and (3,2) does
                    // not.
                    if (dx * dx + dz * dz > radius * radius + 1) {
                        continue;
                    }
                    assertTrue(level.getBlockState(cell).isAir(), cell::toShortString);
                    // All six face neighbours of each cleared cell, above and below included, must
                    // be free of water.
                    for (Direction side : Direction.values()) {
                        assertFalse(level.getBlockState(cell.relative(side)).is(Blocks.WATER), () -> "water beside " + cell.toShortString());
                    }
                }
            }
        }
    }
}
