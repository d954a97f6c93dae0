// Stand-in for Minecraft's Biomes: the keys of the biomes the stand-in world uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, "plains");
    public static final ResourceKey<Biome> SNOWY_PLAINS = ResourceKey.create(Registries.BIOME, "snowy_plains");
    public static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, "desert");

    private Biomes() {}
}
