// Stand-in for the host's API (net.minecraft.nbt.ByteArrayTag): written from the mod's calls, plain but working.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (byte value : values) {
            out.writeByte(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints [B;1, 2], where Minecraft prints [B;1B,2B], with a B suffix and no spaces.
        return "[B;" + Arrays.toString(values).replaceAll("^\\[|\\]$", "") + "]";
    }
}
