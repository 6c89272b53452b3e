// Stand-in for the host's API (net.minecraft.world.level.block.state.properties.EnumProperty): a block-state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** A property holding one constant of an enum; values are written in lower case. */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, Class<E> type, List<E> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
