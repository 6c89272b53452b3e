// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): a saved block layout placed into the world.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A block layout in its own local frame (0..size-1 on each axis), as stored in a structure file:
 * "size" (3 ints), "palette" (Name plus Properties per state) and "blocks" (pos plus palette index).
 * Placing turns positions and states by the settings' rotation.
 */
public class StructureTemplate {
    private final String name;
    private final Vec3i size;
    private final List<StructureBlockInfo> blocks;

    private StructureTemplate(String name, Vec3i size, List<StructureBlockInfo> blocks) {
        this.name = name;
        this.size = size;
        this.blocks = List.copyOf(blocks);
    }

    /** Reads a template from its stored form; unknown blocks or properties are errors. */
    public static StructureTemplate load(String name, CompoundTag tag) {
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        if (sizeTag.size() != 3) {
            throw new IllegalArgumentException("structure template " + name + " has no size");
        }
        Vec3i size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(paletteTag.getCompound(i)));
        }
        List<StructureBlockInfo> blocks = new ArrayList<>();
        ListTag blocksTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            int state = entry.getInt("state");
            if (pos.size() != 3 || state < 0 || state >= palette.size()) {
                throw new IllegalArgumentException("structure template " + name + " has a bad block entry " + entry);
            }
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state)));
        }
        return new StructureTemplate(name, size, blocks);
    }

    /** The world box the template covers when placed at {@code pos} with the settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        Rotation rotation = settings.getRotation();
        BlockPos first = pos.offset(rotation.rotate(BlockPos.ZERO));
        BlockPos second = pos.offset(rotation.rotate(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1)));
        return BoundingBox.fromCorners(first, second);
    }

    /**
     * Places every block of the template: local position p goes to pivot + rotate(pos + p - pivot),
     * turned by the settings' rotation, and each state is turned the same way. Returns false when
     * the template holds no blocks.
     */
    public boolean placeInWorld(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        Rotation rotation = settings.getRotation();
        for (StructureBlockInfo info : blocks) {
            BlockPos unturned = pos.offset(info.pos()).subtract(pivot);
            BlockPos target = pivot.offset(rotation.rotate(unturned));
            level.setBlock(target, info.state().rotate(rotation), flags);
        }
        return true;
    }

    @Override
    public String toString() {
        return "StructureTemplate{" + name + ", size=" + size.toShortString() + ", blocks=" + blocks.size() + "}";
    }

    /** One stored block: local position and state. */
    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }
}
