// Stand-in for the host's API (net.minecraft.server.level.ServerLevel): the server's world with its chunks, structures, saved data and clock.
package net.minecraft.server.level;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.nio.file.Path;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's world. Terrain comes from the seed through the chunk generator; edits are stored
 * over it and kept, with the block entities, in the world folder's chunks.dat. Saved data lives in
 * the world folder's data/ directory. Its players are the server's.
 */
public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerLevel.class);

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
        Structure village = structures.register(ResourceLocation.withDefaultNamespace("village_plains"), new Structure());
        structures.addToTag(StructureTags.VILLAGE, village);
        this.registryAccess = new RegistryAccess(BuiltInRegistries.BLOCK, BuiltInRegistries.BLOCK_ENTITY_TYPE, structures);
        ChunkGenerator generator = new ChunkGenerator();
        this.chunkSource = new ServerChunkCache(this, generator, new ChunkGeneratorStructureState(seed, generator, this, village));
        this.structureManager = new StructureManager(this);
        this.templateManager = new StructureTemplateManager(ServerLevel.class.getClassLoader());
        this.dataStorage = new DimensionDataStorage(server.getWorldPath().resolve("data"), registryAccess);
    }

    /** Advances the level clock by one tick and loads the chunks around the players. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        chunkSource.tick();
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Reads the stored chunks back, then joins their track into graphs again: the track graphs
     * are not stored, so each restored track block not yet in a graph starts a walk of its network.
     */
    public void load() {
        List<BlockPos> restored = chunkSource.load(chunksFile());
        int networks = 0;
        for (BlockPos pos : restored) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof ITrackBlock track && track.getConnected(this, pos, state, false, null).stream()
                    .allMatch(end -> Create.RAILWAYS.getGraphs(this, end).isEmpty())) {
                TrackPropagator.onRailAdded(this, pos, state);
                networks++;
            }
        }
        if (!restored.isEmpty()) {
            LOGGER.info("Loaded {} edited blocks; {} track networks", restored.size(), networks);
        }
    }

    /** Writes the chunks' edits and block entities to the world folder. */
    public void save() {
        chunkSource.save(chunksFile());
    }

    private Path chunksFile() {
        return server.getWorldPath().resolve("chunks.dat");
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

    /**
     * The world spawn; until set, the surface of the first dry column on a square spiral (in
     * steps of 8 blocks) out from x=0, z=0, or x=0, z=0 itself when there is none within 256 blocks.
     */
    public BlockPos getSharedSpawnPos() {
        if (spawnPos == null) {
            ChunkGenerator generator = chunkSource.getGenerator();
            RandomState random = chunkSource.getGeneratorState().randomState();
            int spawnX = 0;
            int spawnZ = 0;
            search:
            for (int ring = 0; ring <= 32; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring
                                && generator.terrainTop(dx * 8, dz * 8, this, random) > getSeaLevel()) {
                            spawnX = dx * 8;
                            spawnZ = dz * 8;
                            break search;
                        }
                    }
                }
            }
            spawnPos = new BlockPos(spawnX, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawnX, spawnZ), spawnZ);
        }
        return spawnPos;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiome(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The nearest village (the only tagged structure here) whose start chunk lies within the radius
     * (in chunks, a square) of the position, worked out from the seed without loading chunks: the
     * centre of its start piece, or null when there is none.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radiusChunks, boolean skipKnownStructures) {
        ChunkGeneratorStructureState state = chunkSource.getGeneratorState();
        if (!structures.wrapAsHolder(state.village()).is(tag)) {
            return null;
        }
        ChunkPos origin = new ChunkPos(pos);
        int region = ChunkGeneratorStructureState.REGION_CHUNKS;
        BlockPos best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int regionX = Math.floorDiv(origin.x - radiusChunks, region); regionX <= Math.floorDiv(origin.x + radiusChunks, region); regionX++) {
            for (int regionZ = Math.floorDiv(origin.z - radiusChunks, region); regionZ <= Math.floorDiv(origin.z + radiusChunks, region); regionZ++) {
                StructureStart start = state.villageInRegion(regionX, regionZ);
                ChunkPos chunk = start.getChunkPos();
                if (!start.isValid() || Math.abs(chunk.x - origin.x) > radiusChunks || Math.abs(chunk.z - origin.z) > radiusChunks) {
                    continue;
                }
                BoundingBox box = start.getPieces().getFirst().getBoundingBox();
                BlockPos center = new BlockPos((box.minX() + box.maxX()) / 2, (box.minY() + box.maxY()) / 2,
                        (box.minZ() + box.maxZ()) / 2);
                long dx = center.getX() - pos.getX();
                long dz = center.getZ() - pos.getZ();
                if (dx * dx + dz * dz < bestDistance) {
                    bestDistance = dx * dx + dz * dz;
                    best = center;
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
