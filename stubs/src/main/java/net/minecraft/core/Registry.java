// Stand-in for the host's API (net.minecraft.core.Registry): written from the mod's calls, plain but working.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A map-backed registry: values by id, ids by value, and tag membership. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idByValue = new IdentityHashMap<>();
    private final Map<T, Holder<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds the value under the id; an id can be used once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        }
        byId.put(id, value);
        idByValue.put(value, id);
        holders.put(value, new Entry<>(this, value));
        return value;
    }

    /** The value registered under the id, or null. */
    public synchronized T get(ResourceLocation id) {
        return byId.get(id);
    }

    /** The id the value was registered under, or null. */
    public synchronized ResourceLocation getKey(T value) {
        return idByValue.get(value);
    }

    /** Holders of every registered value, in registration order. */
    public synchronized Stream<Holder<T>> holders() {
        return byId.values().stream().map(holders::get).toList().stream();
    }

    /** The holder of a value; values that are not registered get a holder in no tag. */
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder<T> holder = holders.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    /** Puts a value into a tag of this registry. */
    public synchronized void addToTag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>())).add(value);
    }

    public synchronized boolean isInTag(T value, TagKey<T> tag) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    private record Entry<T>(Registry<T> registry, T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return registry.isInTag(value, tag);
        }
    }
}
