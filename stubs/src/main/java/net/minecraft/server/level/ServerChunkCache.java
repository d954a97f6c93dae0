// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final RandomState randomState = new RandomState();

    /**
     * The stub takes only the generator; the game's constructor also takes the level, storage and
     * more.
     */
    public ServerChunkCache(ChunkGenerator generator) {
        super(generator);
    }

    public RandomState randomState() {
        return randomState;
    }
}
