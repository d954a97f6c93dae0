// Stand-in for Minecraft's ChunkGenerator: flat terrain with its top grass at y 64, biomes from a biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkGenerator {
    public static final int SURFACE = 64;
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * The biome is sampled once at the chunk's corner at quart y 0, unlike the game, which samples
     * every cell.
     */
    public LevelChunk createChunk(ChunkPos pos) {
        return new LevelChunk(pos, this, biomeSource.getNoiseBiome(
                QuartPos.fromBlock(pos.getMinBlockX()), 0, QuartPos.fromBlock(pos.getMinBlockZ()), new Climate.Sampler()));
    }

    public BlockState baseState(int y) {
        if (y < ChunkAccess.MIN_Y || y > SURFACE) {
            return Blocks.AIR.defaultBlockState();
        }
        return (y == SURFACE ? Blocks.GRASS_BLOCK : y > SURFACE - 4 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }
}
