// Stand-in for the host's API (net.minecraft.core.Holder): written from the mod's calls, plain but working.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

/** A reference to a value, able to say which tags the value is in. */
public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** A holder outside any registry: it is in no tag. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public boolean is(TagKey<T> tag) {
                return false;
            }
        };
    }
}
