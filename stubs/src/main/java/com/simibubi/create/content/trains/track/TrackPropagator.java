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
    /**
     * Walks all track joined to pos (blocks sharing an end, through straights and curves) and
     * registers it as one graph of its level, merging the graphs it meets.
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
            for (TrackNodeLocation end : track.getConnected(level, current, currentState, false, null)) {
                nodes.add(end);
                // An end lies on the bottom face of each block that can share it: on a face edge
                // or corner that is two or four blocks.
                Vec3 point = end.getLocation();
                int y = (int) Math.floor(point.y);
                for (int x : touching(point.x)) {
                    for (int z : touching(point.z)) {
                        BlockPos next = new BlockPos(x, y, z);
                        if (!visited.contains(next) && sharesEnd(level, next, end)) {
                            visited.add(next);
                            open.add(next);
                        }
                    }
                }
            }
        }
        return Create.RAILWAYS.putNetwork(level, nodes);
    }

    /** The block coordinates whose cells contain the coordinate (two when it is on a boundary). */
    private static int[] touching(double coordinate) {
        int cell = (int) Math.floor(coordinate);
        return coordinate == cell ? new int[] {cell - 1, cell} : new int[] {cell};
    }

    private static boolean sharesEnd(Level level, BlockPos pos, TrackNodeLocation end) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof ITrackBlock track && track.getConnected(level, pos, state, false, null).contains(end);
    }
}
