// Stand-in for the host's API (net.minecraft.world.level.storage.DimensionDataStorage): saved data kept as data/<name>.dat (gzip NBT).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** Returns the cached data, else reads data/<name>.dat through the factory, else makes fresh data. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = file(name);
        T data;
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file);
                // The tag is used as saved, because this stub ignores factory.type(), while the
                // game first upgrades old saved data through its data fixers.
                data = factory.deserializer().apply(root.getCompound("data"), registries);
            } catch (IOException e) {
                // A read failure throws here, while the game logs the error and falls back to
                // fresh data from the factory's constructor.
                throw new UncheckedIOException("Could not read saved data " + file, e);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry to its file and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            Path file = file(entry.getKey());
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write saved data " + file, e);
            }
            data.setDirty(false);
        }
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}
