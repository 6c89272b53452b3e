/*
 * Registers the operator-only /argrail command tree, which inspects and drives the generated
 * railway stored in the overworld's RailwaySavedData. status counts edges by state, and scan (also
 * reached as "plan") forces a scan and plan before reporting status. retry and rebuild reset edge
 * progress or plans, mark the data changed, and then run a blocking materialize so the effects
 * appear at once. export writes one log line per edge. Each handler returns a count as the command
 * result.
 */
package fun.lzy1.c1.debug;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.simibubi.create.content.trains.track.ITrackBlock;

import fun.lzy1.c1.Automaticrailwaygeneration;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.data.RailEdge;
import fun.lzy1.c1.data.TrackPiece;
import fun.lzy1.c1.materialize.RailwayMaterializer;
import fun.lzy1.c1.saveddata.RailwaySavedData;
import fun.lzy1.c1.server.RailwayCoordinator;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class RailwayCommands {

    private RailwayCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 is required for every subcommand. "plan" runs the same handler as
        // "scan", and rebuild's radius is limited to 1–4096 blocks.
        event.getDispatcher().register(Commands.literal("argrail")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("scan").executes(context -> scan(context.getSource())))
                .then(Commands.literal("plan").executes(context -> scan(context.getSource())))
                .then(Commands.literal("retry").executes(context -> retry(context.getSource())))
                .then(Commands.literal("export").executes(context -> export(context.getSource())))
                .then(Commands.literal("rebuild").then(Commands.argument("radius", IntegerArgumentType.integer(1, 4096))
                        .executes(context -> rebuild(context.getSource(),
                                IntegerArgumentType.getInteger(context, "radius")))))
        );
    }

    private static int status(CommandSourceStack source) {
        RailwaySavedData data = data(source);
        // EnumMap prints its entries in enum declaration order, so the status text lists states
        // consistently. States with no edges are left out.
        Map<EdgeState, Integer> counts = new EnumMap<>(EdgeState.class);
        data.edges().forEach(edge -> counts.merge(edge.state(), 1, Integer::sum));
        int anchors = data.anchors().size();
        int edges = data.edges().size();
        String states = counts.toString();
        source.sendSuccess(() -> Component.translatable("commands.automaticrailwaygeneration.status",
                anchors, edges, states), false);
        return edges;
    }

    private static int scan(CommandSourceStack source) {
        ServerLevel level = overworld(source);
        RailwayCoordinator.forceScanAndPlan(level);
        RailwayMaterializer.materializeBlocking(level);
        source.sendSuccess(() -> Component.translatable("commands.automaticrailwaygeneration.scan"), true);
        // The status count of edges becomes this command's result.
        return status(source);
    }

    private static int retry(CommandSourceStack source) {
        RailwaySavedData data = data(source);
        int retried = 0;
        for (RailEdge edge : data.edges()) {
            // FAILED_FATAL edges with a plan and nonzero progress keep the plan and only have
            // their progress reset. Fatal edges without a plan or progress are replanned.
            // FAILED_RETRYABLE edges use resetForRetry.
            if (edge.state() == EdgeState.FAILED_RETRYABLE || edge.state() == EdgeState.FAILED_FATAL) {
                if (edge.state() == EdgeState.FAILED_FATAL) {
                    if (edge.plan() != null && edge.nextPiece() != 0) {
                        edge.resetProgress();
                    } else {
                        edge.replan();
                    }
                } else {
                    edge.resetForRetry();
                }
                retried++;
            }
        }
        // The saved data is marked changed before materializing, so the reset state is persisted
        // even if materialization fails.
        data.changed();
        RailwayMaterializer.materializeBlocking(overworld(source));
        int result = retried;
        source.sendSuccess(() -> Component.translatable("commands.automaticrailwaygeneration.retry", result), true);
        return retried;
    }

    private static int export(CommandSourceStack source) {
        RailwaySavedData data = data(source);
        StringBuilder sb = new StringBuilder("ARG railway state: anchors=").append(data.anchors().size())
                .append(", edges=").append(data.edges().size());
        for (RailEdge edge : data.edges()) {
            sb.append(System.lineSeparator()).append(edge.id()).append(' ').append(edge.state())
                    .append(" progress=").append(edge.nextPiece()).append('/')
                    .append(edge.plan() == null ? 0 : edge.plan().pieceCount())
                    .append(" attempts=").append(edge.attempts());
            if (!edge.lastError().isBlank()) {
                sb.append(" error=").append(edge.lastError());
            }
        }
        Automaticrailwaygeneration.LOGGER.info(sb.toString());
        source.sendSuccess(() -> Component.translatable("commands.automaticrailwaygeneration.export"), false);
        return data.edges().size();
    }

    private static int rebuild(CommandSourceStack source, int radius) {
        ServerLevel level = overworld(source);
        RailwaySavedData data = RailwaySavedData.get(level);
        // The command source's position is used as the centre, while the work always happens in
        // the overworld.
        BlockPos center = Objects.requireNonNull(BlockPos.containing(Objects.requireNonNull(source.getPosition())));
        long radiusSquared = (long) radius * radius;
        int affected = 0;
        for (RailEdge edge : data.edges()) {
            if (edge.plan() == null || !planTouches(edge, center, radiusSquared)) {
                continue;
            }
            for (TrackPiece piece : edge.plan().iteratePieces()) {
                BlockPos pos = Objects.requireNonNull(piece.pos());
                // distSqr includes the vertical difference. With radius 10, a piece at offset
                // (6,0,8) gives 100 and is kept, since only values above 100 are skipped.
                if (pos.distSqr(Objects.requireNonNull(center)) > radiusSquared) {
                    continue;
                }
                // The chunk is loaded first so the block state read below reflects the real world
                // rather than an unloaded chunk.
                level.getChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
                // Only track blocks are removed, so other blocks at planned positions are left in
                // place.
                if (level.getBlockState(pos).getBlock() instanceof ITrackBlock) {
                    level.removeBlock(pos, false);
                }
            }
            // The edge is replanned even when none of its track blocks were removed, as long as
            // any planned piece lay inside the radius.
            edge.replan();
            affected++;
        }
        data.changed();
        RailwayMaterializer.materializeBlocking(level);
        int result = affected;
        Automaticrailwaygeneration.LOGGER.warn("Operator {} requested generated railway rebuild around {} radius {}; {} edge(s) reset",
                source.getTextName(), center.toShortString(), radius, result);
        source.sendSuccess(() -> Component.translatable("commands.automaticrailwaygeneration.rebuild", result),
                true);
        return affected;
    }

    /**
     * Returns true at the first piece within the radius. It is used as a prefilter so edges far
     * from the centre are neither cleared nor replanned.
     */
    private static boolean planTouches(RailEdge edge, BlockPos center, long radiusSquared) {
        for (TrackPiece piece : edge.plan().iteratePieces()) {
            if (piece.pos().distSqr(Objects.requireNonNull(center)) <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    private static RailwaySavedData data(CommandSourceStack source) {
        return RailwaySavedData.get(overworld(source));
    }

    /**
     * All subcommands act on the overworld regardless of the dimension the command is run from.
     */
    private static ServerLevel overworld(CommandSourceStack source) {
        return source.getServer().overworld();
    }
}
