// Stand-in for the host's API (net.minecraft.core.HolderLookup): written from the mod's calls, plain but working.
package net.minecraft.core;

/** Lookup of registries; the saved-data load/save calls pass a Provider through. */
public interface HolderLookup {
    /** Gives access to registries; RegistryAccess is the implementation. */
    interface Provider {
    }
}
