// Stand-in for the host's API (net.minecraft.world.level.biome.Biome): the climate of a place; the mod only passes it on.
package net.minecraft.world.level.biome;

/** A biome, known by name. */
public class Biome {
    public static final Biome PLAINS = new Biome("plains");

    private final String name;

    public Biome(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Biome{" + name + "}";
    }
}
