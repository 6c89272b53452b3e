// Stand-in for the host's API (net.minecraft.world.level.block.Blocks): the game's blocks, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

/** The blocks the world is made of and the mod places or inspects. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of().strength(1.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().strength(0.5F)));
    public static final Block SAND = register("sand", new FallingBlock(Block.Properties.of().strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0F)));
    public static final Block WATER = register("water", new Block(Block.Properties.of().strength(100.0F).liquid(Fluids.WATER)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Block.Properties.of().replaceable().noCollission()));
    public static final Block OAK_LOG = register("oak_log", new Block(Block.Properties.of().strength(2.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Block.Properties.of().strength(0.2F).notSturdy()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of().strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().strength(2.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Block.Properties.of().strength(1.5F)));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().strength(0.3F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Properties.of().strength(0.3F)));
    public static final Block STRUCTURE_BLOCK = register("structure_block",
            new Block(Block.Properties.of().strength(-1.0F).blockEntity(() -> BlockEntityType.STRUCTURE_BLOCK)));
    public static final Block JIGSAW = register("jigsaw",
            new Block(Block.Properties.of().strength(-1.0F).blockEntity(() -> BlockEntityType.JIGSAW)));

    static {
        // Only these two blocks go into LOGS and LEAVES, added by hand at class load; in the game,
        // block tags are filled from data packs and hold every kind of log and leaves.
        BuiltInRegistries.BLOCK.addToTag(BlockTags.LOGS, OAK_LOG);
        BuiltInRegistries.BLOCK.addToTag(BlockTags.LEAVES, OAK_LEAVES);
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
    }
}
