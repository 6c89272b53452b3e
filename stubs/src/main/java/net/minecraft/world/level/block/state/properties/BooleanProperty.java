// Stand-in for the host's API (net.minecraft.world.level.block.state.properties.BooleanProperty): a true/false block-state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property holding true or false (default false). */
public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(false, true);

    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return VALUES;
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }
}
