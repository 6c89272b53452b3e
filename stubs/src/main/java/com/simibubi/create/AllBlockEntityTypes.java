// Stand-in for the track mod's API (com.simibubi.create.AllBlockEntityTypes): the track mod's block entity types.
package com.simibubi.create;

import com.simibubi.create.content.trains.track.TrackBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    /**
     * A bare BlockEntityType; the track mod's TRACK is an entry wrapping one.
     */
    public static final BlockEntityType<TrackBlockEntity> TRACK = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath(Create.ID, "track"),
            new BlockEntityType<>((pos, state) -> new TrackBlockEntity(AllBlockEntityTypes.TRACK, pos, state),
                    Set.of(AllBlocks.TRACK.get())));
}
