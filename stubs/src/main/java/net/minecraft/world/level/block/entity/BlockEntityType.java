// Stand-in for the host's API (net.minecraft.world.level.block.entity.BlockEntityType): a kind of block entity and its factory.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one, and which blocks may carry it. */
public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Both types here make a plain BlockEntity that stores nothing, unlike the game, where
     * structure blocks and jigsaws get their own block entity classes that save their settings.
     */
    public static final BlockEntityType<BlockEntity> STRUCTURE_BLOCK = register("structure_block",
            (pos, state) -> new BlockEntity(BlockEntityType.STRUCTURE_BLOCK, pos, state), Set.of(Blocks.STRUCTURE_BLOCK));
    public static final BlockEntityType<BlockEntity> JIGSAW = register("jigsaw",
            (pos, state) -> new BlockEntity(BlockEntityType.JIGSAW, pos, state), Set.of(Blocks.JIGSAW));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<T> factory, Set<Block> blocks) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id),
                new BlockEntityType<>(factory, blocks));
    }

    public T create(BlockPos pos, BlockState state) {
        if (!isValid(state)) {
            throw new IllegalArgumentException("block entity type " + this + " cannot sit on " + state);
        }
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered block entity type" : id.toString();
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
