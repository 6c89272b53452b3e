package fun.lzy1.c1.data;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A point the network connects: spawn, a village, a station or a track connection. Immutable.
 */
public record RailAnchor(UUID id, AnchorKind kind, BlockPos pos) {
    public static RailAnchor create(AnchorKind kind, BlockPos pos) {
        // The id depends only on the kind and the x and z, so locating the same place again gives
        // the same anchor, and a new height at one x,z replaces it.
        String key = kind.name() + ":" + pos.getX() + ":" + pos.getZ();
        return new RailAnchor(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)), kind, pos.immutable());
    }

    /**
     * The kind must be present, since valueOf throws on an empty or unknown name.
     */
    public static RailAnchor load(CompoundTag tag) {
        return new RailAnchor(
                tag.getUUID("id"),
                AnchorKind.valueOf(tag.getString("kind")),
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"))
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("kind", kind.name());
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }
}
