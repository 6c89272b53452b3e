// Stand-in for the host's API (net.minecraft.world.level.block.Block): a block kind with its physical traits and its table of states.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A block kind. Every combination of its state properties is made once, up front, so states are
 * canonical: setValue returns the one state object for that combination.
 */
public class Block {
    /** setBlock flags: notify neighbours (1) and send to clients (2); UPDATE_ALL is both. */
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private final Properties properties;
    private final List<Property<?>> stateProperties;
    private final int[] strides;
    private final BlockState[] states;
    private BlockState defaultState;

    public Block(Properties properties) {
        this(properties, new Property<?>[0]);
    }

    protected Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        this.strides = new int[stateProperties.length];
        int total = 1;
        for (int i = 0; i < stateProperties.length; i++) {
            strides[i] = total;
            total *= stateProperties[i].getPossibleValues().size();
        }
        this.states = new BlockState[total];
        for (int index = 0; index < total; index++) {
            Comparable<?>[] values = new Comparable<?>[stateProperties.length];
            for (int i = 0; i < stateProperties.length; i++) {
                List<?> possible = stateProperties[i].getPossibleValues();
                values[i] = (Comparable<?>) possible.get(index / strides[i] % possible.size());
            }
            states[index] = new BlockState(this, index, values);
        }
        this.defaultState = states[0];
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        if (state.getBlock() != this) {
            throw new IllegalArgumentException("default state " + state + " belongs to another block");
        }
        this.defaultState = state;
    }

    /** The state properties of this block, in state-table order. */
    public final List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    /** The property with the given name, or null. */
    public final Property<?> getStateProperty(String name) {
        for (Property<?> property : stateProperties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /** Index of the property in this block's table, or -1. Used by BlockState. */
    public final int propertyIndex(Property<?> property) {
        return stateProperties.indexOf(property);
    }

    /** The state reached from {@code from} by giving property {@code i} the value at {@code valueIndex}. */
    public final BlockState stateWith(BlockState from, int i, int currentValueIndex, int valueIndex) {
        return states[from.tableIndex() + (valueIndex - currentValueIndex) * strides[i]];
    }

    /** The state turned by a rotation; blocks whose states have a direction override this. */
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    /** A new block entity for this state, or null when the state has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return properties.blockEntityType == null ? null : properties.blockEntityType.get().create(pos, state);
    }

    public final Properties properties() {
        return properties;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }

    /** The physical traits of a block, set once when the block is made. */
    public static final class Properties {
        private float destroySpeed;
        private boolean air;
        private boolean replaceable;
        private boolean collision = true;
        private boolean sturdy = true;
        private Fluid fluid = Fluids.EMPTY;
        private Supplier<BlockEntityType<?>> blockEntityType;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** Time to break; a negative value makes the block unbreakable. */
        public Properties strength(float destroySpeed) {
            this.destroySpeed = destroySpeed;
            return this;
        }

        /** Empty space: replaceable, no collision. */
        public Properties air() {
            this.air = true;
            return replaceable().noCollission();
        }

        /** Other blocks may be placed into it (air, fluids, plants). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Nothing collides with it, and its faces carry nothing. */
        public Properties noCollission() {
            this.collision = false;
            this.sturdy = false;
            return this;
        }

        /** It collides, but it is not a full block, so its faces carry nothing. */
        public Properties notSturdy() {
            this.sturdy = false;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return replaceable().noCollission();
        }

        public Properties blockEntity(Supplier<BlockEntityType<?>> type) {
            this.blockEntityType = type;
            return this;
        }

        public float destroySpeed() {
            return destroySpeed;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean hasCollision() {
            return collision;
        }

        public boolean isSturdy() {
            return sturdy;
        }

        public Fluid fluid() {
            return fluid;
        }
    }
}
