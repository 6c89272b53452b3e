// Stand-in for the host's API (net.minecraft.world.level.LevelHeightAccessor): the vertical extent of a world.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;

/** The build height range: from getMinBuildHeight (inclusive) to getMaxBuildHeight (exclusive). */
public interface LevelHeightAccessor {
    int getMinBuildHeight();

    /** Number of block layers. */
    int getHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getMinSection() {
        return SectionPos.blockToSectionCoord(getMinBuildHeight());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }
}
