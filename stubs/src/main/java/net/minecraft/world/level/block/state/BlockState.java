// Stand-in for the host's API (net.minecraft.world.level.block.state.BlockState): one immutable, canonical state of a block.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * A block plus one value for each of its properties. States are made once by their block, so two
 * equal states are the same object.
 */
public final class BlockState {
    private final Block block;
    private final int tableIndex;
    private final Comparable<?>[] values;

    public BlockState(Block block, int tableIndex, Comparable<?>[] values) {
        this.block = block;
        this.tableIndex = tableIndex;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public int tableIndex() {
        return tableIndex;
    }

    public boolean hasProperty(Property<?> property) {
        return block.propertyIndex(property) >= 0;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int i = block.propertyIndex(property);
        if (i < 0) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(values[i]);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = block.propertyIndex(property);
        if (i < 0) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        List<T> possible = property.getPossibleValues();
        int target = possible.indexOf(value);
        if (target < 0) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + block);
        }
        int current = possible.indexOf(property.getValueClass().cast(values[i]));
        return target == current ? this : block.stateWith(this, i, current, target);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(block, tag);
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public boolean canBeReplaced() {
        return block.properties().isReplaceable();
    }

    public FluidState getFluidState() {
        // This gives the fluid's default state for the block whatever this state's properties are;
        // the game keeps a fluid state for each block state, so water levels and waterlogging show
        // there.
        return block.properties().fluid().defaultFluidState();
    }

    /** Time to break this block; negative for unbreakable blocks such as bedrock. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroySpeed();
    }

    /** Whether the face can carry other blocks (true for full solid blocks on every face). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // This reads one flag for the whole block and ignores level, position and face, unlike the
        // game, which tests this state's shape against the given face.
        return block.properties().isSturdy();
    }

    /** Whether entities collide with it; fluids do not, but heightmaps count them separately. */
    public boolean blocksMotion() {
        return block.properties().hasCollision();
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(block.toString());
        List<Property<?>> properties = block.getStateProperties();
        if (!properties.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (int i = 0; i < properties.size(); i++) {
                joiner.add(properties.get(i).getName() + "=" + valueName(properties.get(i), values[i]));
            }
            text.append(joiner);
        }
        return text.toString();
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }
}
