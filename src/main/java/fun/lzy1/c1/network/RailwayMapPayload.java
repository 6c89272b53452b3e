/*
 * Builds, serializes and validates the railway map snapshot that the server sends to clients.
 * from() flattens saved railway data into anchor points and line segments that keep only x and z.
 * encode and decode write these as fixed-size records. sessionId and revision identify a snapshot
 * so caches can tell when it is stale. The number of lines is capped: an edge gets its full plan
 * geometry while the budget allows, and otherwise a single straight preview line between its two
 * anchors.
 */
package fun.lzy1.c1.network;

import fun.lzy1.c1.LogGate;
import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailAnchor;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.RailPlan;
import fun.lzy1.c1.saveddata.RailwaySavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RailwayMapPayload(
    UUID sessionId,
    long revision,
    List<MapAnchor> anchors,
    List<MapLine> lines
) implements CustomPacketPayload {

    @Nonnull
    public static final CustomPacketPayload.Type<RailwayMapPayload> TYPE = new CustomPacketPayload.Type<>(Objects.requireNonNull(ResourceLocation.fromNamespaceAndPath("automaticrailwaygeneration", "map_data")));
    /**
     * MAX_ELEMENTS is the limit decode accepts per list. MAX_MAP_LINES is the lower cap that
     * from() applies to lines, so the lines it builds always pass decoding.
     */
    private static final int MAX_ELEMENTS = 100_000;
    private static final int MAX_MAP_LINES = 90_000;

    @Nonnull
    public static final StreamCodec<RegistryFriendlyByteBuf, RailwayMapPayload> STREAM_CODEC = Objects.requireNonNull(StreamCodec.of(RailwayMapPayload::encode, RailwayMapPayload::decode));

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the caller's lists cannot
     * alter a built payload. List.copyOf also throws on null elements.
     */
    public RailwayMapPayload {
        Objects.requireNonNull(sessionId);
        anchors = List.copyOf(anchors);
        lines = List.copyOf(lines);
    }

    public static RailwayMapPayload empty() {
        return new RailwayMapPayload(new UUID(0L, 0L), -1L, List.of(), List.of());
    }

    public static RailwayMapPayload from(RailwaySavedData data) {
        // The sort puts DONE edges first, then in-progress edges, then failed ones. Completed
        // edges therefore get first claim on full geometry within the line budget.
        List<RailEdge> visibleEdges = data.edges().stream()
            .filter(RailwayMapPayload::hasVisibleGeometry)
            .sorted(Comparator.comparingInt(RailwayMapPayload::drawOrder))
            .toList();
        List<MapLine> lines = new ArrayList<>();
        Set<UUID> visibleAnchorIds = new HashSet<>();
        for (int edgeIndex = 0; edgeIndex < visibleEdges.size(); edgeIndex++) {
            RailEdge edge = visibleEdges.get(edgeIndex);
            int required = visibleLineCount(edge);
            int remainingEdges = visibleEdges.size() - edgeIndex - 1;
            // Keep room for at least one preview line per remaining edge
            int geometryBudget = MAX_MAP_LINES - lines.size()
                - Math.min(remainingEdges, Math.max(0, MAX_MAP_LINES - lines.size()));
            int before = lines.size();
            // An edge with no plan always gets a preview line, whatever the budget.
            if (edge.plan() == null) {
                appendAnchorPreviewLine(data, lines, edge);
            } else if (required <= geometryBudget) {
                appendPlanLines(lines, edge);
            } else {
                appendAnchorPreviewLine(data, lines, edge);
            }
            // An edge's anchors are marked visible only if it actually added a line. A preview
            // line is skipped when either anchor lookup fails.
            if (lines.size() > before) {
                visibleAnchorIds.add(edge.from());
                visibleAnchorIds.add(edge.to());
            }
            // Once the cap is reached, the loop stops and later edges get no line at all.
            if (lines.size() >= MAX_MAP_LINES) {
                break;
            }
        }
        Set<UUID> placedStations = new HashSet<>();
        data.stationCandidates().stream()
            .filter(candidate -> candidate.placed())
            .forEach(candidate -> placedStations.add(candidate.stationAnchor()));
        // && binds tighter than ||. A spawn anchor is always kept. A station is kept only if a
        // placed candidate names it. Any other anchor is kept only if it is an endpoint of a drawn
        // edge.
        List<MapAnchor> anchors = data.anchors().stream()
            .filter(anchor -> anchor.kind() == AnchorKind.SPAWN
                || anchor.kind() == AnchorKind.STATION && placedStations.contains(anchor.id())
                || visibleAnchorIds.contains(anchor.id()))
            .map(anchor -> new MapAnchor(anchor.pos().getX(), anchor.pos().getZ(), anchor.kind()))
            .toList();
        int estimatedBytes = 32 + anchors.size() * 10 + lines.size() * 19;
        LogGate.devDebug(
            "Railway map payload revision {}: anchors={}, compressedSegments={}, estimatedBytes={}",
            data.mapRevision(),
            anchors.size(),
            lines.size(),
            estimatedBytes
        );
        return new RailwayMapPayload(data.mapSessionId(), data.mapRevision(), anchors, lines);
    }

    /**
     * This returns true for every edge, so the filter in from() keeps all edges.
     */
    private static boolean hasVisibleGeometry(RailEdge edge) {
        return true;
    }

    /**
     * The count must match what appendPlanLines appends, so the budget check in from() reflects
     * the real cost. A DONE edge counts its whole plan. Any other edge counts its built segments
     * plus its remaining segments, split at nextPiece and nextCurve.
     */
    private static int visibleLineCount(RailEdge edge) {
        if (edge.plan() == null) {
            return 1;
        }
        if (edge.state() == EdgeState.DONE) {
            return edge.plan().lineSegmentsForMap().size();
        }
        return edge.plan().materializedLineSegmentsForMap(edge.nextPiece(), edge.nextCurve()).size()
            + edge.plan().remainingLineSegmentsForMap(edge.nextPiece(), edge.nextCurve()).size();
    }

    private static void appendPlanLines(List<MapLine> lines, RailEdge edge) {
        if (edge.plan() == null) {
            return;
        }
        if (edge.state() == EdgeState.DONE) {
            appendSegments(lines, edge.plan().lineSegmentsForMap(), edge.state(), false);
            return;
        }
        // Segments already built are sent with planned=false. The rest of the plan follows with
        // planned=true, so the client can draw the two parts differently.
        appendSegments(
            lines,
            edge.plan().materializedLineSegmentsForMap(edge.nextPiece(), edge.nextCurve()),
            edge.state(),
            false
        );
        appendSegments(
            lines,
            edge.plan().remainingLineSegmentsForMap(edge.nextPiece(), edge.nextCurve()),
            edge.state(),
            true
        );
    }

    private static void appendSegments(
        List<MapLine> lines,
        List<RailPlan.LineSegment> segments,
        EdgeState state,
        boolean planned
    ) {
        for (RailPlan.LineSegment segment : segments) {
            // The cap is checked per segment, so the list never grows past MAX_MAP_LINES even in
            // the middle of an edge.
            if (lines.size() >= MAX_MAP_LINES) {
                return;
            }
            BlockPos first = segment.first();
            BlockPos second = segment.second();
            lines.add(new MapLine(first.getX(), first.getZ(), second.getX(), second.getZ(), state, planned));
        }
    }

    private static void appendAnchorPreviewLine(RailwaySavedData data, List<MapLine> lines, RailEdge edge) {
        if (lines.size() >= MAX_MAP_LINES) {
            return;
        }
        RailAnchor from = data.anchor(edge.from()).orElse(null);
        RailAnchor to = data.anchor(edge.to()).orElse(null);
        if (from != null && to != null) {
            // A preview line is always flagged as planned, because it stands in for geometry that
            // is not sent.
            lines.add(new MapLine(from.pos().getX(), from.pos().getZ(), to.pos().getX(), to.pos().getZ(), edge.state(), true));
        }
    }

    /**
     * Wire layout: the UUID, the revision as a long, then a varint count and the anchors (int x,
     * int z, kind ordinal byte), then a varint count and the lines (four ints, state ordinal byte,
     * boolean). Ordinals tie the format to enum declaration order, so reordering AnchorKind or
     * EdgeState changes the meaning of data on both sides.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, RailwayMapPayload payload) {
        buffer.writeUUID(payload.sessionId());
        buffer.writeLong(payload.revision());
        buffer.writeVarInt(payload.anchors.size());
        for (MapAnchor anchor : payload.anchors) {
            buffer.writeInt(anchor.x());
            buffer.writeInt(anchor.z());
            buffer.writeByte(anchor.kind().ordinal());
        }
        buffer.writeVarInt(payload.lines.size());
        for (MapLine line : payload.lines) {
            buffer.writeInt(line.x1());
            buffer.writeInt(line.z1());
            buffer.writeInt(line.x2());
            buffer.writeInt(line.z2());
            buffer.writeByte(line.state().ordinal());
            buffer.writeBoolean(line.planned());
        }
    }

    /**
     * Decoding mirrors encode field for field. Each count is checked by readCount before a list is
     * sized from it, and each ordinal byte is read unsigned and range-checked by enumValue.
     */
    private static RailwayMapPayload decode(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        long revision = buffer.readLong();
        int anchorCount = readCount(buffer);
        List<MapAnchor> anchors = new ArrayList<>(anchorCount);
        for (int i = 0; i < anchorCount; i++) {
            anchors.add(new MapAnchor(buffer.readInt(), buffer.readInt(), enumValue(AnchorKind.values(), buffer.readUnsignedByte(), "anchor kind")));
        }
        int lineCount = readCount(buffer);
        List<MapLine> lines = new ArrayList<>(lineCount);
        for (int i = 0; i < lineCount; i++) {
            lines.add(new MapLine(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), enumValue(EdgeState.values(), buffer.readUnsignedByte(), "edge state"), buffer.readBoolean()));
        }
        return new RailwayMapPayload(sessionId, revision, anchors, lines);
    }

    private static <T> T enumValue(T[] values, int ordinal, String label) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("invalid " + label + " " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * The switch covers every EdgeState constant with no default, so adding a constant without a
     * case here fails compilation.
     */
    private static int drawOrder(RailEdge edge) {
        return switch (edge.state()) {
            case DONE -> 0;
            case DISCOVERED, STATION_PLANNED, STATION_PLACED, ROUTE_DRAFTED, ROUTE_SOLVED, CHUNK_PENDING, PLANNED, SOLVED, BLOCKS_PENDING, GRAPH_PENDING -> 1;
            case FAILED_RETRYABLE, FAILED_FATAL -> 2;
        };
    }

    /**
     * Negative counts and counts above 100,000 are rejected before any allocation. The same limit
     * applies to both the anchor list and the line list.
     */
    private static int readCount(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_ELEMENTS) {
            throw new IllegalArgumentException("invalid railway map element count " + count);
        }
        return count;
    }

    @Nonnull
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only the horizontal coordinates are kept, so the vertical position of an anchor is not sent.
     */
    public record MapAnchor(int x, int z, AnchorKind kind) {
    }

    public record MapLine(int x1, int z1, int x2, int z2, EdgeState state, boolean planned) {
    }
}
