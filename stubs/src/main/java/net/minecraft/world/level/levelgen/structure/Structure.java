// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.Structure): a kind of generated structure (such as a village).
package net.minecraft.world.level.levelgen.structure;

/**
 * A kind of structure. The structure registry names it and holds its tags; its starts are recorded
 * in the chunks they begin in, and references to them in every chunk they cover.
 */
public class Structure {
}
