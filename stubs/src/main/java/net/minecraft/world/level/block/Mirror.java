// Stand-in for the host's API (net.minecraft.world.level.block.Mirror): mirroring of placed templates (the mod uses none).
package net.minecraft.world.level.block;

public enum Mirror {
    NONE
}
