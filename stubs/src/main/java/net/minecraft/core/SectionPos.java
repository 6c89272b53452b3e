// Stand-in for the host's API (net.minecraft.core.SectionPos): written from the mod's calls, plain but working.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section position; block coordinate >> 4 on each axis. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x, sectionY, chunk.z);
    }
}
