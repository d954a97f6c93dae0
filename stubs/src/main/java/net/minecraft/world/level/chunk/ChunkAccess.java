// Stand-in for Minecraft's ChunkAccess: the blocks of a 16x16 column over flat terrain, one biome, and NeoForge's data attachments.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class ChunkAccess {
    public static final int MIN_Y = -64;
    protected final ChunkPos chunkPos;
    private final ChunkGenerator generator;
    private final Holder<Biome> biome;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private int top = ChunkGenerator.SURFACE;

    protected ChunkAccess(ChunkPos chunkPos, ChunkGenerator generator, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.generator = generator;
        this.biome = biome;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : generator.baseState(pos.getY());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        top = Math.max(top, pos.getY());
    }

    /**
     * Takes coordinates within the chunk and gives the y of the column's top block, or MIN_Y - 1
     * for an empty column.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This scans down from the highest y ever set on each call, where the game keeps a stored
        // heightmap updated as blocks change.
        for (int y = top; y >= MIN_Y; y--) {
            if (type.isOpaque(getBlockState(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z)))) {
                return y;
            }
        }
        return MIN_Y - 1;
    }

    /**
     * One biome serves the whole chunk; the game keeps one per 4x4x4 cell.
     */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biome;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.computeIfAbsent(type.get(), key -> key.defaultValue().get());
    }

    public <T> void setData(Supplier<AttachmentType<T>> type, T value) {
        attachments.put(type.get(), value);
    }
}
