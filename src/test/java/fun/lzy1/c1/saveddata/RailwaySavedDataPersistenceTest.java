package fun.lzy1.c1.saveddata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailwaySavedDataPersistenceTest {
    @TempDir
    Path world;

    private ServerLevel openWorld() {
        return new MinecraftServer(world, 8, server -> new ServerLevel(server, Level.OVERWORLD, 1234L)).overworld();
    }

    @Test
    void savedDataComesBackAfterReopening() {
        ServerLevel level = openWorld();
        RailwaySavedData data = RailwaySavedData.get(level);
        RailAnchor spawn = data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, new BlockPos(0, 64, 0)));
        RailAnchor station = data.addAnchor(RailAnchor.create(AnchorKind.STATION, new BlockPos(200, 66, 40)));
        RailEdge edge = data.addEdge(RailEdge.create(spawn.id(), station.id()));
        edge.retry("waiting", 77L);
        data.markExploredCell(3, -4);
        data.changed();
        level.getDataStorage().save();

        RailwaySavedData loaded = RailwaySavedData.get(openWorld());
        assertEquals(2, loaded.anchors().size());
        assertEquals(station, loaded.anchor(station.id()).orElseThrow());
        RailEdge loadedEdge = loaded.edges().iterator().next();
        assertEquals(EdgeState.FAILED_RETRYABLE, loadedEdge.state());
        assertEquals(77L, loadedEdge.retryAtTick());
        assertTrue(loaded.hasExploredCell(3, -4));
    }

    @Test
    void saveOfAnotherVersionIsDropped() throws Exception {
        RailwaySavedData data = new RailwaySavedData();
        data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, BlockPos.ZERO));
        CompoundTag stored = data.save(new CompoundTag(), null);
        stored.putInt("version", RailwaySavedData.DATA_VERSION - 1);
        CompoundTag root = new CompoundTag();
        root.put("data", stored);
        Files.createDirectories(world.resolve("data"));
        NbtIo.writeCompressed(root, world.resolve("data").resolve("automaticrailwaygeneration.dat"));

        assertTrue(RailwaySavedData.get(openWorld()).anchors().isEmpty());
    }
}
