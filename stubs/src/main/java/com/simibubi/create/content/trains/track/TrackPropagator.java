// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackPropagator): joins connected track into one graph.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TrackPropagator {
    private TrackPropagator() {
    }

    /**
     * Walks all track connected to pos (neighbours sharing an end point, and the blocks at the far
     * ends of curves) and registers it as one graph of its level.
     */
    public static TrackGraph onRailAdded(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ITrackBlock)) {
            throw new IllegalArgumentException("not track at " + pos.toShortString() + ": " + state);
        }
        Set<TrackNodeLocation> nodes = new HashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        BlockPos start = pos.immutable();
        visited.add(start);
        open.add(start);
        while (!open.isEmpty()) {
            BlockPos current = open.poll();
            BlockState currentState = current.equals(start) ? state : level.getBlockState(current);
            if (!(currentState.getBlock() instanceof ITrackBlock track)) {
                continue;
            }
            nodes.addAll(track.getConnected(level, current, currentState, false, null));
            Vec3 bottomCentre = Vec3.atCenterOf(current).add(0.0D, -0.5D, 0.0D);
            for (TrackNodeLocation end : track.getConnected(level, current, currentState, true, null)) {
                // One step past the end point, away from this block's centre, is the neighbour's block.
                Vec3 point = end.getLocation();
                Vec3 beyond = point.add(point.subtract(bottomCentre).scale(0.1D));
                BlockPos next = new BlockPos((int) Math.floor(beyond.x), current.getY(), (int) Math.floor(beyond.z));
                if (!visited.contains(next) && sharesEnd(level, next, end)) {
                    visited.add(next);
                    open.add(next);
                }
            }
            if (level.getBlockEntity(current) instanceof TrackBlockEntity blockEntity) {
                for (BlockPos other : blockEntity.getConnections().keySet()) {
                    if (visited.add(other)) {
                        open.add(other);
                    }
                }
            }
        }
        return Create.RAILWAYS.putNetwork(level, nodes);
    }

    private static boolean sharesEnd(Level level, BlockPos pos, TrackNodeLocation end) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof ITrackBlock track && track.getConnected(level, pos, state, true, null).contains(end);
    }
}
