// Stand-in for the host's API (net.minecraft.nbt.NbtUtils): block states to and from their stored form (Name plus Properties).
package net.minecraft.nbt;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    /** The state as its block's registry id ("Name") and each property's value name ("Properties"). */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        List<Property<?>> properties = state.getBlock().getStateProperties();
        if (!properties.isEmpty()) {
            CompoundTag values = new CompoundTag();
            for (Property<?> property : properties) {
                values.putString(property.getName(), valueName(state, property));
            }
            tag.put("Properties", values);
        }
        return tag;
    }

    /** The state written by {@link #writeBlockState}; an unknown block, property or value is an error. */
    public static BlockState readBlockState(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.parse(tag.getString("Name"));
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null) {
            // An unknown block throws here, but the game's NbtUtils returns the air block's
            // default state.
            throw new IllegalArgumentException("unknown block " + id);
        }
        BlockState state = block.defaultBlockState();
        CompoundTag values = tag.getCompound("Properties");
        for (String name : values.getAllKeys()) {
            Property<?> property = block.getStateProperty(name);
            if (property == null) {
                // An unknown property name throws here, but the game's NbtUtils skips it.
                throw new IllegalArgumentException("block " + id + " has no property " + name);
            }
            state = withValue(state, property, values.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        // A value the property cannot parse throws here, but the game's NbtUtils logs a warning
        // and keeps the state as it was.
        T parsed = property.getValue(value).orElseThrow(() -> new IllegalArgumentException(
                "bad value " + value + " for " + property.getName() + " of " + state.getBlock()));
        return state.setValue(property, parsed);
    }
}
