/*
 * Writes saved data stamped with the version just below DATA_VERSION into the world's data folder,
 * then opens the world over it. Loading must drop that data and give an empty anchor set.
 */
package fun.lzy1.c1.saveddata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;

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
    void saveOfAnotherVersionIsDropped() throws Exception {
        RailwaySavedData data = new RailwaySavedData();
        data.addAnchor(RailAnchor.create(AnchorKind.SPAWN, BlockPos.ZERO));
        // The save is called with a null second argument; only the written tag matters here.
        CompoundTag stored = data.save(new CompoundTag(), null);
        stored.putInt("version", RailwaySavedData.DATA_VERSION - 1);
        CompoundTag root = new CompoundTag();
        // The stored tag goes under a "data" key and is written compressed to the file name the
        // level loads the railway data from.
        root.put("data", stored);
        Files.createDirectories(world.resolve("data"));
        NbtIo.writeCompressed(root, world.resolve("data").resolve("automaticrailwaygeneration.dat"));

        // The world is opened only after the file exists, so get reads this stored version and has
        // to drop it.
        assertTrue(RailwaySavedData.get(openWorld()).anchors().isEmpty());
    }
}
