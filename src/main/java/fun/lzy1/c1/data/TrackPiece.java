/*
 * One track piece: its position, its shape and a curve-endpoint flag.
 */
package fun.lzy1.c1.data;

import com.simibubi.create.content.trains.track.TrackShape;

import net.minecraft.core.BlockPos;

public record TrackPiece(BlockPos pos, TrackShape shape, boolean curveEndpoint) {
}
