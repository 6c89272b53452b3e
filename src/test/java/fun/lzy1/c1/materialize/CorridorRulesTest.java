package fun.lzy1.c1.materialize;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.TrackShape;

import fun.lzy1.c1.data.TrackPiece;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Corridor rules: the loading gauge is cut through rock, a tree touching it goes whole, and a bridge over water stands on a pillar. */
class CorridorRulesTest {
    private static final int Y = 150;

    @TempDir
    Path world;
    private ServerLevel level;

    @BeforeEach
    void openWorld() {
        level = new MinecraftServer(world, 1L, 4).overworld();
    }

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
        fill(-5, Y - 3, -5, 5, Y + 8, 5, Blocks.STONE.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(0, Y, 0), TrackShape.ZO, false), 1);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                boolean gauge = dx * dx + dz * dz <= 5;
                for (int y = Y; y < Y + 6; y++) {
                    assertTrue(at(dx, y, dz).isAir() == gauge, dx + "," + y + "," + dz);
                }
                assertTrue(at(dx, Y - 1, dz).is(Blocks.STONE) && at(dx, Y + 6, dz).is(Blocks.STONE));
            }
        }

        fill(36, Y - 1, -4, 48, Y - 1, 4, Blocks.STONE.defaultBlockState());
        fill(40, Y + 3, -2, 44, Y + 5, 2, Blocks.OAK_LEAVES.defaultBlockState());
        fill(42, Y, 0, 42, Y + 4, 0, Blocks.OAK_LOG.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(40, Y, 0), TrackShape.ZO, false), 1);
        for (int x = 40; x <= 44; x++) {
            for (int y = Y; y <= Y + 5; y++) {
                for (int z = -2; z <= 2; z++) {
                    assertFalse(at(x, y, z).is(BlockTags.LOGS) || at(x, y, z).is(BlockTags.LEAVES), x + "," + y + "," + z);
                }
            }
        }
    }

    @Test
    void trackOverWaterGetsADeckAndAPillarDownToTheBed() {
        fill(76, Y - 12, -4, 84, Y - 12, 4, Blocks.STONE.defaultBlockState());
        fill(76, Y - 11, -4, 84, Y - 2, 4, Blocks.WATER.defaultBlockState());
        RailCorridorPreparer.prepareTrack(level, new TrackPiece(new BlockPos(80, Y, 0), TrackShape.ZO, false), 0);
        for (int dx = -2; dx <= 2; dx++) {
            assertTrue(at(80 + dx, Y - 1, 0).is(Blocks.STONE_BRICKS), "deck " + dx);
        }
        for (int y = Y - 11; y <= Y - 2; y++) {
            assertTrue(at(80, y, 0).is(Blocks.STONE_BRICKS), "pillar " + y);
            assertTrue(at(82, y, 0).is(Blocks.WATER), "beside the pillar " + y);
        }
    }
}
