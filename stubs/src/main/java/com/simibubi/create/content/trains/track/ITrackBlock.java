// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.ITrackBlock): a block that is track.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block that is track and so has end points where it joins other track. */
public interface ITrackBlock {
    /**
     * The end points of the track at pos: its straight ends and the far ends of the curves that leave
     * it. Two pieces of track are joined when they share an end.
     */
    Collection<TrackNodeLocation> getConnected(BlockGetter world, BlockPos pos, BlockState state, boolean linear,
            TrackNodeLocation connectedTo);
}
