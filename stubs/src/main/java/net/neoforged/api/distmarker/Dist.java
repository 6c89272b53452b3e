// Stand-in for the host's API (net.neoforged.api.distmarker.Dist): written from the mod's calls, plain but working.
package net.neoforged.api.distmarker;

/** The physical side a mod class is loaded on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
