// Stand-in for Minecraft's ChunkPos: the column of a 16x16 chunk.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    /**
     * The middle is the minimum corner plus 7 on x and z, unlike Minecraft, which uses 8.
     */
    public BlockPos getMiddleBlockPosition(int y) {
        return new BlockPos(getMinBlockX() + 7, y, getMinBlockZ() + 7);
    }
}
