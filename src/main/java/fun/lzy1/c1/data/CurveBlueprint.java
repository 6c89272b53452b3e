/*
 * Stores a curve between two block positions with an axis vector at each end, and converts it to
 * and from a flat CompoundTag.
 */
package fun.lzy1.c1.data;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public record CurveBlueprint(BlockPos first, BlockPos second, Vec3 firstAxis, Vec3 secondAxis) {
    /**
     * Reads the same key prefixes that save writes; keys missing from the tag read as zero.
     */
    public static CurveBlueprint load(CompoundTag tag) {
        return new CurveBlueprint(
                getPos(tag, "a"),
                getPos(tag, "b"),
                getVec(tag, "aa"),
                getVec(tag, "ba")
        );
    }

    /**
     * Writes the prefix followed by x, y and z; the prefixes a, b, aa and ba give twelve distinct
     * keys such as ax, aax and bax, so vector keys never clash with position keys.
     */
    private static void putPos(CompoundTag tag, String prefix, BlockPos pos) {
        tag.putInt(prefix + "x", pos.getX());
        tag.putInt(prefix + "y", pos.getY());
        tag.putInt(prefix + "z", pos.getZ());
    }

    private static BlockPos getPos(CompoundTag tag, String prefix) {
        return new BlockPos(tag.getInt(prefix + "x"), tag.getInt(prefix + "y"), tag.getInt(prefix + "z"));
    }

    private static void putVec(CompoundTag tag, String prefix, Vec3 vec) {
        tag.putDouble(prefix + "x", vec.x);
        tag.putDouble(prefix + "y", vec.y);
        tag.putDouble(prefix + "z", vec.z);
    }

    private static Vec3 getVec(CompoundTag tag, String prefix) {
        return new Vec3(tag.getDouble(prefix + "x"), tag.getDouble(prefix + "y"), tag.getDouble(prefix + "z"));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        putPos(tag, "a", first);
        putPos(tag, "b", second);
        putVec(tag, "aa", firstAxis);
        putVec(tag, "ba", secondAxis);
        return tag;
    }
}
