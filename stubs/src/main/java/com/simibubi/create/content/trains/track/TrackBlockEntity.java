// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackBlockEntity): holds the curves that start at a track block.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The curves of a track block, keyed by the block at their other end. Each curve is stored at both
 * ends: the primary copy at the end that built it, the secondary copy at the other.
 */
public class TrackBlockEntity extends BlockEntity {
    private final Map<BlockPos, BezierConnection> connections = new HashMap<>();
    public final TrackBlockEntityTilt tilt = new TrackBlockEntityTilt(this);

    public TrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Map<BlockPos, BezierConnection> getConnections() {
        return connections;
    }

    public void addConnection(BezierConnection connection) {
        connections.put(connection.getKey(), connection);
    }

    /** Drops the curve to the given block; a primary curve takes its fake tracks with it. */
    public void removeConnection(BlockPos target) {
        BezierConnection removed = connections.remove(target);
        if (removed != null && removed.primary) {
            manageFakeTracksAlong(removed, true);
        }
    }

    /**
     * Puts fake track into every free (replaceable) block the curve passes through, or with
     * {@code remove} takes the curve's fake track out again.
     */
    public void manageFakeTracksAlong(BezierConnection connection, boolean remove) {
        Level level = getLevel();
        if (level == null) {
            throw new IllegalStateException("track block entity at " + getBlockPos().toShortString() + " is not in a level");
        }
        for (Map.Entry<Pair<Integer, Integer>, Double> cell : connection.rasterise().entrySet()) {
            BlockPos pos = new BlockPos(cell.getKey().getFirst(), Mth.floor(cell.getValue()), cell.getKey().getSecond())
                    .offset(connection.bePositions.getFirst()).above();
            BlockState state = level.getBlockState(pos);
            if (remove) {
                if (AllBlocks.FAKE_TRACK.has(state)) {
                    level.removeBlock(pos, false);
                }
            } else if (!AllBlocks.FAKE_TRACK.has(state) && state.canBeReplaced()) {
                level.setBlock(pos, AllBlocks.FAKE_TRACK.getDefaultState(), Block.UPDATE_ALL);
            }
        }
    }

    /** Stores every curve (both copies are stored, each at its own end). */
    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag curves = new ListTag();
        for (BezierConnection connection : connections.values()) {
            curves.add(connection.write());
        }
        tag.put("Connections", curves);
    }

    /** Takes the stored curves back as they were, and the tilt they give. */
    @Override
    protected void loadAdditional(CompoundTag tag) {
        connections.clear();
        ListTag curves = tag.getList("Connections", Tag.TAG_COMPOUND);
        for (int i = 0; i < curves.size(); i++) {
            addConnection(new BezierConnection(curves.getCompound(i)));
        }
        tilt.tryApplySmoothing();
    }

    /** Leaving the world removes this block's curves from the blocks at their other ends, and their fake track. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        Level level = getLevel();
        if (level == null) {
            return;
        }
        for (BezierConnection connection : new ArrayList<>(connections.values())) {
            connections.remove(connection.getKey());
            BezierConnection primary = connection.primary ? connection : connection.secondary();
            if (level.getBlockEntity(connection.getKey()) instanceof TrackBlockEntity other) {
                other.connections.remove(getBlockPos());
            }
            manageFakeTracksAlong(primary, true);
        }
    }
}
