/*
 * Immutable record of a proposed station near a village: the two anchors, both positions, the
 * rotation, the template, and the selected, forced, placed and error fields. create derives a
 * deterministic id. withPlaced, relocated and withError return updated copies that keep that id,
 * and save and load map each component to its own tag key.
 */
package fun.lzy1.c1.data;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public record StationCandidate(
        UUID id,
        UUID villageAnchor,
        UUID stationAnchor,
        BlockPos villagePos,
        BlockPos stationPos,
        Rotation rotation,
        ResourceLocation template,
        boolean selected,
        boolean forced,
        boolean placed,
        String lastError
) {
    public static StationCandidate create(
            UUID villageAnchor,
            UUID stationAnchor,
            BlockPos villagePos,
            BlockPos stationPos,
            Rotation rotation,
            ResourceLocation template,
            boolean selected,
            boolean forced
    ) {
        // The id hashes the village anchor with the station's x and z only, so candidates in the
        // same column at different heights share an id; a new candidate starts unplaced with an
        // empty error.
        String key = villageAnchor + ":" + stationPos.getX() + ":" + stationPos.getZ();
        // immutable() stops a later change to a mutable position passed in from altering the
        // record.
        return new StationCandidate(
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)),
                villageAnchor,
                stationAnchor,
                villagePos.immutable(),
                stationPos.immutable(),
                rotation,
                template,
                selected,
                forced,
                false,
                ""
        );
    }

    /**
     * Marking the candidate placed also clears any stored error.
     */
    public StationCandidate withPlaced() {
        return new StationCandidate(id, villageAnchor, stationAnchor, villagePos, stationPos, rotation, template, selected, forced, true, "");
    }

    /**
     * The id stays the one derived from the old position, and placed and the error are reset, so
     * the copy reads as unplaced.
     */
    public StationCandidate relocated(UUID newStationAnchor, BlockPos newStationPos, Rotation newRotation) {
        return new StationCandidate(id, villageAnchor, newStationAnchor, villagePos, newStationPos.immutable(),
                newRotation, template, selected, forced, false, "");
    }

    public StationCandidate withError(String error) {
        // A null error throws NullPointerException; the placed flag is kept.
        return new StationCandidate(id, villageAnchor, stationAnchor, villagePos, stationPos, rotation, template, selected, forced, placed, Objects.requireNonNull(error));
    }

    /**
     * valueOf and parse throw on a rotation name or template string they cannot read.
     */
    public static StationCandidate load(CompoundTag tag) {
        return new StationCandidate(
                tag.getUUID("id"),
                tag.getUUID("villageAnchor"),
                tag.getUUID("stationAnchor"),
                new BlockPos(tag.getInt("villageX"), tag.getInt("villageY"), tag.getInt("villageZ")),
                new BlockPos(tag.getInt("stationX"), tag.getInt("stationY"), tag.getInt("stationZ")),
                Rotation.valueOf(tag.getString("rotation")),
                ResourceLocation.parse(tag.getString("template")),
                tag.getBoolean("selected"),
                tag.getBoolean("forced"),
                tag.getBoolean("placed"),
                tag.getString("lastError")
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("villageAnchor", villageAnchor);
        tag.putUUID("stationAnchor", stationAnchor);
        tag.putInt("villageX", villagePos.getX());
        tag.putInt("villageY", villagePos.getY());
        tag.putInt("villageZ", villagePos.getZ());
        tag.putInt("stationX", stationPos.getX());
        tag.putInt("stationY", stationPos.getY());
        tag.putInt("stationZ", stationPos.getZ());
        tag.putString("rotation", rotation.name());
        tag.putString("template", template.toString());
        tag.putBoolean("selected", selected);
        tag.putBoolean("forced", forced);
        tag.putBoolean("placed", placed);
        tag.putString("lastError", lastError);
        return tag;
    }
}
