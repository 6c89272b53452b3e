// Stand-in for the host's API (net.minecraft.tags.StructureTags): written from the mod's calls, plain but working.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Structure tags the mod reads; structures join them through their registry's addToTag. */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village"));
}
