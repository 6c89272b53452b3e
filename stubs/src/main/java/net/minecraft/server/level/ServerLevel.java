// Stand-in for the host's API (net.minecraft.server.level.ServerLevel): the server's world with its chunks, structures, saved data and clock.
package net.minecraft.server.level;

import com.simibubi.create.AllBlocks;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The server's world. Terrain comes from the seed through the chunk generator; edits are stored
 * over it. Saved data lives in the world folder's data/ directory. Its players are the server's.
 */
public class ServerLevel extends Level {
    static {
        // The world's blocks and the track mod's blocks must be registered before anything reads
        // states by id (structure templates do).
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(AllBlocks.TRACK);
    }

    private final MinecraftServer server;
    private final long seed;
    private final Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
    private final RegistryAccess registryAccess;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final StructureTemplateManager templateManager;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension);
        this.server = server;
        this.seed = seed;
        this.registryAccess = new RegistryAccess(BuiltInRegistries.BLOCK, BuiltInRegistries.BLOCK_ENTITY_TYPE, structures);
        this.chunkSource = new ServerChunkCache(this, new ChunkGenerator(), seed);
        this.structureManager = new StructureManager(this);
        this.templateManager = new StructureTemplateManager(ServerLevel.class.getClassLoader());
        this.dataStorage = new DimensionDataStorage(server.getWorldPath().resolve("data"), registryAccess);
    }

    /** Advances the level clock by one tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunkSource.hasChunk(x, z);
    }

    /** Structures placed in the world (villages). */
    public StructureManager structureManager() {
        return structureManager;
    }

    /** Structure templates read from the class path. */
    public StructureTemplateManager getStructureManager() {
        return templateManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players in this level (the server has only this one). */
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    /** The world spawn; until set, the surface at x=0, z=0. */
    public BlockPos getSharedSpawnPos() {
        if (spawnPos == null) {
            spawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
        }
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos) {
        this.spawnPos = pos.immutable();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiome(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The nearest start of a tagged structure within the radius (in chunks) of the position, taken
     * from the loaded chunks: the centre of its box, or null when there is none.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radiusChunks, boolean skipKnownStructures) {
        ChunkPos origin = new ChunkPos(pos);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                LevelChunk chunk = chunkSource.getChunkNow(origin.x + dx, origin.z + dz);
                if (chunk == null) {
                    continue;
                }
                for (var entry : chunk.getAllStarts().entrySet()) {
                    StructureStart start = entry.getValue();
                    if (!start.isValid() || !structures.wrapAsHolder(entry.getKey()).is(tag)) {
                        continue;
                    }
                    BoundingBox box = start.getBoundingBox();
                    BlockPos center = new BlockPos((box.minX() + box.maxX()) / 2, (box.minY() + box.maxY()) / 2,
                            (box.minZ() + box.maxZ()) / 2);
                    double distance = center.distSqr(new BlockPos(pos.getX(), center.getY(), pos.getZ()));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = center;
                    }
                }
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
