// Stand-in for the host's API (net.minecraft.world.level.block.state.properties.Property): a named block-state property with a fixed, ordered value set.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named property of a block state; its values are fixed and ordered (the first is the default). */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    /** The value as written in a state's text form and in structure files. */
    public abstract String getName(T value);

    /** The value whose text form is the given name. */
    public Optional<T> getValue(String valueName) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
