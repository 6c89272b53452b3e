// Stand-in for the host's API (net.minecraft.nbt.NumericTag): written from the mod's calls, plain but working.
package net.minecraft.nbt;

/** A number tag; the typed getters of CompoundTag convert between number types. */
public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte getAsByte() {
        return getAsNumber().byteValue();
    }

    default int getAsInt() {
        return getAsNumber().intValue();
    }

    default long getAsLong() {
        return getAsNumber().longValue();
    }

    default double getAsDouble() {
        return getAsNumber().doubleValue();
    }
}
