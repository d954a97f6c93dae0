// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos chunkPos, ChunkGenerator generator, Holder<Biome> biome) {
        super(chunkPos, generator, biome);
    }
}
