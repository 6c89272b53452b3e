// Stand-in for the host's API (net.minecraft.nbt.ListTag): written from the mod's calls, plain but working.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have the same type (the type of the first element added). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();
    private byte elementType;

    public ListTag() {
        this.elementType = TAG_END;
    }

    /** Element type id, TAG_END while the list is empty and untyped. */
    public int getElementType() {
        return elementType;
    }

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return elements.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        elements.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = elements.remove(index);
        if (elements.isEmpty()) {
            elementType = TAG_END;
        }
        return removed;
    }

    private void checkType(Tag tag) {
        if (elementType == TAG_END || elements.isEmpty()) {
            elementType = tag.getId();
        } else if (tag.getId() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof IntTag tag ? tag.value() : 0;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elements.isEmpty() ? TAG_END : elementType);
        out.writeInt(elements.size());
        for (Tag element : elements) {
            element.write(out);
        }
    }

    @Override
    public String toString() {
        // Joins elements with a comma and a space, as Java lists print; Minecraft's text form uses
        // a bare comma, as in [1,2].
        return elements.toString();
    }
}
