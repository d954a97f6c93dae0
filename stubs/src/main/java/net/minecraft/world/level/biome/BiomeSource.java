// Stand-in for Minecraft's BiomeSource: world generation's biomes, here one per 64-block square, in turn.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final List<Holder<Biome>> biomes;

    public BiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    /**
     * Takes quart coordinates, as the game does; 16 quarts are 64 blocks.
     */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biomes.get(Math.floorMod(Math.floorDiv(x, 16) + Math.floorDiv(z, 16), biomes.size()));
    }
}
