// Stand-in for Minecraft's ChunkSource: the loaded chunks of a level; asking for an unloaded one generates and loads it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class ChunkSource {
    private final ChunkGenerator generator;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    public ChunkSource(ChunkGenerator generator) {
        this.generator = generator;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> generator.createChunk(new ChunkPos(x, z)));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
