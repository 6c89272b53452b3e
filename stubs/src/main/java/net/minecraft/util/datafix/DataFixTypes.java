// Stand-in for the host's API (net.minecraft.util.datafix.DataFixTypes): written from the mod's calls, plain but working.
package net.minecraft.util.datafix;

/** Which kind of saved file a data factory reads; the stand-in host has no data fixing to run. */
public enum DataFixTypes {
    LEVEL
}
