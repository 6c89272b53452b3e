/*
 * Picks the station structure template for a biome. The biome argument is ignored, and every call
 * returns the plains station template.
 */
package fun.lzy1.c1.station;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class StationTemplateResolver {
    public static final ResourceLocation PLAINS_STATION = ResourceLocation.fromNamespaceAndPath("automaticrailwaygeneration", "stations/plains_station");

    private StationTemplateResolver() {
    }

    public static ResourceLocation resolve(Holder<Biome> biome) {
        return PLAINS_STATION;
    }
}
