// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackBlock): the track block with its shape and block-entity flag.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Track. SHAPE is its layout; HAS_BE says whether it carries a TrackBlockEntity (which holds the
 * curves starting here).
 */
public class TrackBlock extends Block implements ITrackBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("has_be");

    public TrackBlock(Properties properties) {
        super(properties, SHAPE, HAS_BE);
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    /**
     * The block's ends: both ends of each straight axis (half an axis from the bottom centre) and the
     * far end of each curve its block entity holds. The stand-in answers the same for either
     * {@code linear} and ignores {@code connectedTo} (its callers pass null).
     */
    @Override
    public Collection<TrackNodeLocation> getConnected(BlockGetter world, BlockPos pos, BlockState state, boolean linear,
            TrackNodeLocation connectedTo) {
        Vec3 bottomCentre = Vec3.atCenterOf(pos).add(0.0D, -0.5D, 0.0D);
        List<TrackNodeLocation> ends = new ArrayList<>();
        for (Vec3 axis : state.getValue(SHAPE).getAxes()) {
            ends.add(new TrackNodeLocation(bottomCentre.add(axis.scale(0.5D))));
            ends.add(new TrackNodeLocation(bottomCentre.add(axis.scale(-0.5D))));
        }
        if (state.getValue(HAS_BE) && world.getBlockEntity(pos) instanceof TrackBlockEntity track) {
            for (BezierConnection curve : track.getConnections().values()) {
                ends.add(new TrackNodeLocation(curve.starts.getSecond()));
            }
        }
        return ends;
    }

    /**
     * The state after placing {@code placed} onto the existing track: the existing state itself when
     * its layout already holds the placed axes, else the crossing that holds both layouts. When no
     * layout holds both, the placed state replaces the old one.
     */
    public BlockState overlay(BlockGetter level, BlockPos pos, BlockState existing, BlockState placed) {
        if (!existing.is(this) || !placed.is(this)) {
            return placed;
        }
        TrackShape old = existing.getValue(SHAPE);
        List<Vec3> axes = new ArrayList<>(old.getAxes());
        for (Vec3 axis : placed.getValue(SHAPE).getAxes()) {
            if (!old.hasAxis(axis)) {
                axes.add(axis);
            }
        }
        if (axes.size() == old.getAxes().size()) {
            return existing;
        }
        TrackShape merged = TrackShape.forAxes(axes);
        if (merged == null) {
            return placed;
        }
        return existing.setValue(SHAPE, merged).setValue(HAS_BE, existing.getValue(HAS_BE) || placed.getValue(HAS_BE));
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(SHAPE, state.getValue(SHAPE).rotate(rotation));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? AllBlockEntityTypes.TRACK.create(pos, state) : null;
    }
}
