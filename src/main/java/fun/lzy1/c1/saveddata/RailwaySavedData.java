/*
 * Persists the railway network's anchors, planned edges and station candidates for a level, along
 * with grid markers, village terminals and skirt links, and running performance counters. Every
 * mutating method calls setDirty, which also advances an in-memory revision number. Connectivity
 * queries read sets and flags that are derived from the edges. ensureIndex rebuilds them lazily
 * whenever a change has set indexDirty. Stored data whose version differs from DATA_VERSION is
 * dropped on load, so the level starts with an empty registry.
 */
package fun.lzy1.c1.saveddata;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.StationCandidate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Registre persistant des ancres, arêtes planifiées et état de déblocage.
 */
public final class RailwaySavedData extends SavedData {
    /**
     * Written by save and compared by load; any mismatch discards the whole stored registry.
     */
    public static final int DATA_VERSION = 15;
    /**
     * Villages added within this horizontal distance of an existing village are merged into it by
     * addAnchor.
     */
    static final int VILLAGE_IDENTITY_RADIUS_BLOCKS = 128;
    private static final String FILE_NAME = "automaticrailwaygeneration";

    /**
     * Linked maps keep insertion order, which fixes save order and decides which entry the
     * first-match lookups return.
     */
    private final Map<UUID, RailAnchor> anchors = new LinkedHashMap<>();
    private final Map<UUID, RailEdge> edges = new LinkedHashMap<>();
    private final Map<UUID, StationCandidate> stationCandidates = new LinkedHashMap<>();
    /**
     * Random for each instance and never saved, so it differs after every load.
     */
    private final UUID mapSessionId = UUID.randomUUID();
    /**
     * Not saved; it counts setDirty calls since this instance was created.
     */
    private long mapRevision;
    private long worldSeedHash;
    private long routeSnapshotSamples;
    private long astarNodesVisited;
    private long structureProbes;
    private long preflightCentersChecked;
    private long worldSetBlockCalls;
    private long createPropagations;
    private final LongSet exploredCells = new LongOpenHashSet();
    private final LongSet plannedTiles = new LongOpenHashSet();
    /**
     * The fields from here to hasNetworkBackbone are derived from edges by ensureIndex and are not
     * saved.
     */
    private final Set<UUID> connectedAnchors = new LinkedHashSet<>();
    private final Set<UUID> networkAnchors = new LinkedHashSet<>();
    private final Map<UUID, BlockPos> villageTerminals = new LinkedHashMap<>();
    private final LongSet villageSkirtLinks = new LongOpenHashSet();
    /**
     * Starts at Long.MIN_VALUE only for fresh data; a loaded registry takes the stored tick.
     */
    private long lastScanTick = Long.MIN_VALUE;
    private boolean hasLiveNetwork;
    private boolean hasNetworkBackbone;
    private boolean initialBootstrapComplete;
    /**
     * Starts true so the first connectivity query builds the index.
     */
    private boolean indexDirty = true;

    public static RailwaySavedData get(ServerLevel level) {
        // Creates an empty registry when no stored file exists, and otherwise decodes it through
        // load.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RailwaySavedData::new, RailwaySavedData::load, DataFixTypes.LEVEL),
                FILE_NAME);
    }

    private static RailwaySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        RailwaySavedData result = new RailwaySavedData();
        // Version mismatch returns the empty result with its default fields, including
        // lastScanTick = Long.MIN_VALUE.
        if (tag.getInt("version") != DATA_VERSION) return result;
        result.lastScanTick = tag.getLong("lastScanTick");
        result.initialBootstrapComplete = tag.getBoolean("initialBootstrapComplete");
        result.worldSeedHash = tag.getLong("worldSeedHash");
        result.routeSnapshotSamples = tag.getLong("routeSnapshotSamples");
        result.astarNodesVisited = tag.getLong("astarNodesVisited");
        result.structureProbes = tag.getLong("structureProbes");
        result.preflightCentersChecked = tag.getLong("preflightCentersChecked");
        result.worldSetBlockCalls = tag.getLong("worldSetBlockCalls");
        result.createPropagations = tag.getLong("createPropagations");
        tag.getList("anchors", Tag.TAG_COMPOUND).forEach(entry -> {
            RailAnchor anchor = RailAnchor.load((CompoundTag) entry);
            result.anchors.put(anchor.id(), anchor);
        });
        tag.getList("edges", Tag.TAG_COMPOUND).forEach(entry -> {
            RailEdge edge = RailEdge.load((CompoundTag) entry);
            result.edges.put(edge.id(), edge);
        });
        tag.getList("stationCandidates", Tag.TAG_COMPOUND).forEach(entry -> {
            StationCandidate candidate = StationCandidate.load((CompoundTag) entry);
            result.stationCandidates.put(candidate.id(), candidate);
        });
        for (long cell : tag.getLongArray("exploredCells")) result.exploredCells.add(cell);
        for (long tile : tag.getLongArray("plannedTiles")) result.plannedTiles.add(tile);
        tag.getList("villageTerminals", Tag.TAG_COMPOUND).forEach(entry -> {
            CompoundTag terminal = (CompoundTag) entry;
            // Terminals are saved with x and z only, so every reloaded terminal has y = 0.
            result.villageTerminals.put(terminal.getUUID("anchor"),
                    new BlockPos(terminal.getInt("x"), 0, terminal.getInt("z")));
        });
        for (long link : tag.getLongArray("villageSkirtLinks")) result.villageSkirtLinks.add(link);
        result.indexDirty = true;
        return result;
    }

    private static long packCell(int x, int z) {
        // x fills the high 32 bits and z the low 32. z is masked so its sign does not overwrite x,
        // e.g. x = 1, z = -1 gives 0x0000_0001_FFFF_FFFF.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    public Collection<RailAnchor> anchors() {
        return anchors.values();
    }

    public Collection<RailEdge> edges() {
        return edges.values();
    }

    public Collection<StationCandidate> stationCandidates() {
        return stationCandidates.values();
    }

    public Optional<RailAnchor> anchor(UUID id) {
        return Optional.ofNullable(anchors.get(id));
    }

    /**
     * Only DONE edges with a plan count. The anchor maps to the first piece when it is the edge's
     * from side and to the last piece when it is the to side. Duplicate positions collapse while
     * keeping first-seen order.
     */
    public List<BlockPos> completedTrackEndpoints(UUID anchorId) {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (RailEdge edge : edges.values()) {
            if (edge.state() != EdgeState.DONE || edge.plan() == null) continue;
            if (edge.from().equals(anchorId)) result.add(edge.plan().firstPiece().pos().immutable());
            if (edge.to().equals(anchorId)) result.add(edge.plan().lastPiece().pos().immutable());
        }
        return List.copyOf(result);
    }

    public Optional<BlockPos> completedTrackEndpoint(UUID anchorId) {
        List<BlockPos> endpoints = completedTrackEndpoints(anchorId);
        // Zero or several distinct endpoints both give empty; only an unambiguous single endpoint
        // is returned.
        return endpoints.size() == 1 ? Optional.of(endpoints.getFirst()) : Optional.empty();
    }

    public long lastScanTick() {
        return lastScanTick;
    }

    public UUID mapSessionId() {
        return mapSessionId;
    }

    public long mapRevision() {
        return mapRevision;
    }

    public long worldSeedHash() {
        return worldSeedHash;
    }

    /**
     * The seed is scrambled by shift-xor and multiply steps before storage. Note that >>> binds
     * tighter than ^, so the first step is seed ^ (seed >>> 33).
     */
    public void initializeWorldSeed(long seed) {
        // Mélange du seed avant stockage
        long hash = seed ^ seed >>> 33;
        hash *= 0xff51_afd7_ed55_8ccdL;
        hash ^= hash >>> 33;
        // An unchanged hash returns early so the revision is not bumped on every start-up.
        if (worldSeedHash == hash) return;
        worldSeedHash = hash;
        setDirty();
    }

    public void recordRouteSnapshotSamples(long count) {
        // Zero or negative counts are ignored and do not mark the data dirty; the other record
        // methods follow the same rule.
        if (count <= 0L) return;
        routeSnapshotSamples += count;
        setDirty();
    }

    public void recordAstarNodes(long count) {
        if (count <= 0L) return;
        astarNodesVisited += count;
        setDirty();
    }

    public void recordStructureProbes(long count) {
        if (count <= 0L) return;
        structureProbes += count;
        setDirty();
    }

    public void recordPreflightCenters(long count) {
        if (count <= 0L) return;
        preflightCentersChecked += count;
        setDirty();
    }

    public void recordWorldSetBlockCalls(long count) {
        if (count <= 0L) return;
        worldSetBlockCalls += count;
        setDirty();
    }

    public void recordCreatePropagations(long count) {
        if (count <= 0L) return;
        createPropagations += count;
        setDirty();
    }

    public String performanceSummary() {
        // The seed hash is printed unsigned, so a negative stored value shows as a large positive
        // number.
        return "seedHash=" + Long.toUnsignedString(worldSeedHash) + ", stationCandidates=" + stationCandidates.size()
                + ", routeSnapshotSamples=" + routeSnapshotSamples + ", astarNodesVisited=" + astarNodesVisited
                + ", structureProbes=" + structureProbes + ", preflightCentersChecked=" + preflightCentersChecked
                + ", worldSetBlockCalls=" + worldSetBlockCalls + ", createPropagations=" + createPropagations;
    }

    public boolean isAnchorConnected(UUID anchorId) {
        ensureIndex();
        return connectedAnchors.contains(anchorId);
    }

    public boolean isAnchorOnNetwork(UUID anchorId) {
        ensureIndex();
        return networkAnchors.contains(anchorId);
    }

    public boolean hasLiveNetwork() {
        ensureIndex();
        return hasLiveNetwork;
    }

    public boolean hasNetworkBackbone() {
        ensureIndex();
        return hasNetworkBackbone;
    }

    /** Dérivé du réseau vivant ; le drapeau persistant n'est pas consulté. */
    public boolean initialBootstrapComplete() {
        return hasLiveNetwork();
    }

    /**
     * Sets the persisted flag once; later calls neither change it nor mark dirty.
     */
    public void markInitialBootstrapComplete() {
        if (initialBootstrapComplete) return;
        initialBootstrapComplete = true;
        setDirty();
    }

    /**
     * Uses the first SPAWN anchor in insertion order. On network means any edge to it that is not
     * FAILED_FATAL, so pending edges count. With no spawn anchor the result is false.
     */
    public boolean spawnHasEdge() {
        return anchors.values().stream()
                .filter(anchor -> anchor.kind() == AnchorKind.SPAWN)
                .findFirst()
                .map(spawn -> isAnchorOnNetwork(spawn.id()))
                .orElse(false);
    }

    public boolean hasEdgeBetween(UUID first, UUID second) {
        // A FAILED_FATAL edge is treated as no edge, so planning may try the pair again.
        return edgeBetween(first, second)
                .filter(edge -> edge.state() != EdgeState.FAILED_FATAL)
                .isPresent();
    }

    public Optional<RailEdge> edgeBetween(UUID first, UUID second) {
        // The lookup key is the id that RailEdge.create derives for the pair. An edge is found
        // only if it was stored under that same id.
        return Optional.ofNullable(edges.get(RailEdge.create(first, second).id()));
    }

    /**
     * Returns true only on first insertion, so callers can use it to claim a cell once; repeats
     * neither dirty nor rebuild anything.
     */
    public boolean markExploredCell(int cellX, int cellZ) {
        boolean added = exploredCells.add(packCell(cellX, cellZ));
        if (added) setDirty();
        return added;
    }

    public boolean markPlannedTile(int tileX, int tileZ) {
        boolean added = plannedTiles.add(packCell(tileX, tileZ));
        if (added) setDirty();
        return added;
    }

    public boolean hasExploredCell(int cellX, int cellZ) {
        return exploredCells.contains(packCell(cellX, cellZ));
    }

    public RailAnchor addAnchor(RailAnchor anchor) {
        // Village merge runs before the id check. Existing village (0,0) and new (100,80) give
        // 10000 + 6400 = 16400 > 16384, so the new one is kept; at (100,70), 14900 ≤ 16384 and the
        // existing one is returned. A village re-added under its own id within 128 blocks of its
        // stored position matches itself here.
        if (anchor.kind() == AnchorKind.VILLAGE) {
            long radiusSquared = (long) VILLAGE_IDENTITY_RADIUS_BLOCKS * VILLAGE_IDENTITY_RADIUS_BLOCKS;
            RailAnchor nearbyVillage = anchors.values().stream()
                    .filter(village -> village.kind() == AnchorKind.VILLAGE)
                    .filter(village -> horizontalDistanceSquared(village.pos(), anchor.pos()) <= radiusSquared)
                    .min(Comparator.comparingLong(village -> horizontalDistanceSquared(village.pos(), anchor.pos())))
                    .orElse(null);
            // The nearest village is returned as is and the new anchor is not stored.
            if (nearbyVillage != null) return nearbyVillage;
        }

        RailAnchor existing = anchors.putIfAbsent(anchor.id(), anchor);
        if (existing == null) {
            indexDirty = true;
            setDirty();
            return anchor;
        }
        // Same id and same kind but a new position moves the anchor. A differing kind, or an
        // identical position, leaves the stored anchor untouched.
        if (existing.kind() == anchor.kind() && !existing.pos().equals(anchor.pos())) {
            anchors.put(anchor.id(), anchor);
            indexDirty = true;
            setDirty();
            return anchor;
        }
        return existing;
    }

    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        // Differences are taken in long so far-apart int coordinates cannot overflow when
        // subtracted or squared.
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The first candidate stored under an id wins, and a later one with the same id returns the
     * stored instance.
     */
    public StationCandidate addStationCandidate(StationCandidate candidate) {
        StationCandidate existing = stationCandidates.putIfAbsent(candidate.id(), candidate);
        if (existing == null) {
            indexDirty = true;
            setDirty();
        }
        return existing == null ? candidate : existing;
    }

    public Optional<StationCandidate> stationCandidate(UUID id) {
        return Optional.ofNullable(stationCandidates.get(id));
    }

    /**
     * Linear scan that returns the first match in insertion order; the station lookup below works
     * the same way.
     */
    public Optional<StationCandidate> stationCandidateForVillage(UUID villageAnchor) {
        return stationCandidates.values().stream()
                .filter(candidate -> candidate.villageAnchor().equals(villageAnchor))
                .findFirst();
    }

    public Optional<StationCandidate> stationCandidateForStation(UUID stationAnchor) {
        return stationCandidates.values().stream()
                .filter(candidate -> candidate.stationAnchor().equals(stationAnchor))
                .findFirst();
    }

    /**
     * Inserts or replaces unconditionally and always dirties, unlike the add methods.
     */
    public void updateStationCandidate(StationCandidate candidate) {
        stationCandidates.put(candidate.id(), candidate);
        indexDirty = true;
        setDirty();
    }

    /**
     * Moves each stored STATION anchor to its candidate's stationPos. Missing anchors, anchors of
     * another kind and unchanged positions are skipped. Returns the number moved, and dirties only
     * when it is above zero.
     */
    public int syncStationAnchors() {
        int updated = 0;
        for (StationCandidate candidate : stationCandidates.values()) {
            RailAnchor existing = anchors.get(candidate.stationAnchor());
            if (existing == null || existing.kind() != AnchorKind.STATION || existing.pos().equals(candidate.stationPos())) continue;
            anchors.put(candidate.stationAnchor(), new RailAnchor(candidate.stationAnchor(),
                    AnchorKind.STATION, candidate.stationPos()));
            updated++;
        }
        if (updated > 0) {
            indexDirty = true;
            setDirty();
        }
        return updated;
    }

    public RailEdge addEdge(RailEdge edge) {
        // First edge with an id wins, so re-adding does not overwrite a stored edge or its state.
        RailEdge existing = edges.putIfAbsent(edge.id(), edge);
        if (existing == null) {
            indexDirty = true;
            setDirty();
        }
        return existing == null ? edge : existing;
    }

    public boolean removeEdge(UUID id) {
        // Removing an absent id returns false without dirtying.
        if (edges.remove(id) == null) return false;
        indexDirty = true;
        setDirty();
        return true;
    }

    public void scannedAt(long tick) {
        lastScanTick = tick;
        setDirty();
    }

    /**
     * Forces an index rebuild on the next query and schedules a save without altering any entry.
     */
    public void changed() {
        indexDirty = true;
        setDirty();
    }

    @Override
    public void setDirty() {
        // Every dirtying path goes through here, so mapRevision grows with each recorded change.
        mapRevision++;
        super.setDirty();
    }

    public Optional<BlockPos> villageTerminal(UUID anchorId) {
        return Optional.ofNullable(villageTerminals.get(anchorId));
    }

    public void setVillageTerminal(UUID anchorId, BlockPos terminal) {
        // The position is stored immutable so later changes to a mutable BlockPos argument do not
        // alter it.
        villageTerminals.put(anchorId, terminal.immutable());
        setDirty();
    }

    /**
     * Returns true only when the link was not already present, dirtying only then.
     */
    public boolean registerSkirtLink(BlockPos first, BlockPos second) {
        boolean added = villageSkirtLinks.add(packSkirtLink(first, second));
        if (added) setDirty();
        return added;
    }

    public void unregisterSkirtLink(BlockPos first, BlockPos second) {
        if (villageSkirtLinks.remove(packSkirtLink(first, second))) setDirty();
    }

    /**
     * Sorting the two packed positions unsigned makes the key independent of argument order, so
     * (a, b) and (b, a) register the same link.
     */
    private static long packSkirtLink(BlockPos first, BlockPos second) {
        long a = first.asLong();
        long b = second.asLong();
        if (Long.compareUnsigned(a, b) > 0) {
            long swap = a;
            a = b;
            b = swap;
        }
        return a ^ (b * 0x9e37_79b9_7f4a_7c55L);
    }

    /**
     * DONE edges add both anchors to connectedAnchors. Every edge that is not FAILED_FATAL, DONE
     * ones included, adds to networkAnchors, so connected anchors are always a subset of network
     * anchors.
     */
    private void ensureIndex() {
        if (!indexDirty) return;
        // Clearing first keeps anchors of removed or failed edges from lingering in the sets.
        connectedAnchors.clear();
        networkAnchors.clear();
        hasLiveNetwork = false;
        hasNetworkBackbone = false;
        for (RailEdge edge : edges.values()) {
            if (edge.state() == EdgeState.DONE) {
                // hasLiveNetwork needs a finished edge that is network-scale, while
                // hasNetworkBackbone below needs only any edge that is not fatally failed.
                if (isNetworkScaleEdge(edge)) hasLiveNetwork = true;
                connectedAnchors.add(edge.from());
                connectedAnchors.add(edge.to());
            }
            if (edge.state() != EdgeState.FAILED_FATAL) {
                hasNetworkBackbone = true;
                networkAnchors.add(edge.from());
                networkAnchors.add(edge.to());
            }
        }
        indexDirty = false;
    }

    /**
     * With no spawn endpoint, an edge without a plan never counts. First piece (0,y,0) to last
     * (20,y,15) gives 35 ≥ 32 and counts, while (10,y,10) gives 20 and does not; y is ignored.
     */
    private boolean isNetworkScaleEdge(RailEdge edge) {
        RailAnchor from = anchors.get(edge.from());
        RailAnchor to = anchors.get(edge.to());
        // Une arête touchant le spawn compte toujours ; sinon il faut une
        // étendue de Manhattan d'au moins 32 blocs entre ses extrémités.
        if ((from != null && from.kind() == AnchorKind.SPAWN)
                || (to != null && to.kind() == AnchorKind.SPAWN)) {
            return true;
        }
        if (edge.plan() == null) return false;
        BlockPos first = edge.plan().firstPiece().pos();
        BlockPos last = edge.plan().lastPiece().pos();
        return Math.abs(first.getX() - last.getX()) + Math.abs(first.getZ() - last.getZ()) >= 32;
    }

    @Override
    public CompoundTag save(@Nonnull CompoundTag tag, @Nonnull HolderLookup.Provider registries) {
        // mapSessionId, mapRevision and the derived index are not written, so they are rebuilt or
        // reset after each load.
        tag.putInt("version", DATA_VERSION);
        tag.putLong("lastScanTick", lastScanTick);
        tag.putBoolean("initialBootstrapComplete", initialBootstrapComplete);
        tag.putLong("worldSeedHash", worldSeedHash);
        tag.putLong("routeSnapshotSamples", routeSnapshotSamples);
        tag.putLong("astarNodesVisited", astarNodesVisited);
        tag.putLong("structureProbes", structureProbes);
        tag.putLong("preflightCentersChecked", preflightCentersChecked);
        tag.putLong("worldSetBlockCalls", worldSetBlockCalls);
        tag.putLong("createPropagations", createPropagations);
        ListTag anchorTag = new ListTag();
        anchors.values().forEach(anchor -> anchorTag.add(anchor.save()));
        tag.put("anchors", anchorTag);
        ListTag edgeTag = new ListTag();
        edges.values().forEach(edge -> edgeTag.add(edge.save()));
        tag.put("edges", edgeTag);
        ListTag candidateTag = new ListTag();
        stationCandidates.values().forEach(candidate -> candidateTag.add(candidate.save()));
        tag.put("stationCandidates", candidateTag);
        tag.putLongArray("exploredCells", Objects.requireNonNull(exploredCells.toLongArray()));
        tag.putLongArray("plannedTiles", Objects.requireNonNull(plannedTiles.toLongArray()));
        // Only x and z are written for each terminal, matching the y = 0 rebuild in load.
        ListTag villageTerminalTag = new ListTag();
        villageTerminals.forEach((anchor, terminal) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("anchor", anchor);
            entry.putInt("x", terminal.getX());
            entry.putInt("z", terminal.getZ());
            villageTerminalTag.add(entry);
        });
        tag.put("villageTerminals", villageTerminalTag);
        tag.putLongArray("villageSkirtLinks", Objects.requireNonNull(villageSkirtLinks.toLongArray()));
        return tag;
    }
}
