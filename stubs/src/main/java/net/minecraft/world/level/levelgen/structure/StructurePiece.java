// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.StructurePiece): one part of a structure, with its box.
package net.minecraft.world.level.levelgen.structure;

/** One part of a structure start (a house, a path); only its box is read by the mod. */
public class StructurePiece {
    protected BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
