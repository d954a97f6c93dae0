/*
 * Tests the per-chunk surface scan budget. One test uses a level whose chunks count their own
 * surface height lookups as "surface". The other covers the phasing arithmetic in BudgetPolicy.
 * The first test changes the settings between tickChunk calls. It then covers the chunk with fire
 * on glass to see what the budgeted scan does to those columns. Last, it turns the optimizations
 * off and compares with PMWeather's scan of all 256 columns.
 */
package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.data.DataAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.junit.jupiter.api.Test;

class ChunkScanTest {
    @Test
    void theModsScanSamplesTheBudgetedColumnsInPlaceOfPMWeathers() throws Exception {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        LevelChunk chunk = level.getChunk(0, 0);
        // Two columns per tick; on the phase tick that is 2 × 4 = 8 lookups.
        ServerConfig.SURFACE_SAMPLES_PER_CHUNK.set(2);
        // Game time 0 is the phase of chunk (0, 0): four ticks' worth of samples.
        TestGame.CALLS.clear();
        level.tickChunk(chunk, 3);
        assertEquals(8, TestGame.calls("surface"));
        // One game tick later the time is off this chunk's phase, so its scan gets no columns.
        level.tick();
        TestGame.CALLS.clear();
        level.tickChunk(chunk, 3);
        assertEquals(0, TestGame.calls("surface"));
        // Without phases the plain budget applies every tick: two lookups.
        ServerConfig.SURFACE_PHASES_ENABLED.set(false);
        TestGame.CALLS.clear();
        level.tickChunk(chunk, 3);
        assertEquals(2, TestGame.calls("surface"));

        // Fire burning on glass in every column: the fire is ticked out, and in great heat the glass shatters.
        cover(level);
        // A high stable intensity, under which a sampled column's fire goes out and its glass
        // shatters.
        chunk.setData(DataAttachments.STABLE_FIRE_INTENSITY, 8.0F);
        level.tickChunk(chunk, 3);
        int fires = count(level, ModBlocks.FIRE.get(), 66);
        // Two sampled columns remove one or two of the 256 fires. Below, the glass count equals
        // the fires left, so each column that lost its fire lost its glass too.
        assertTrue(fires >= 254 && fires < 256, "fires left: " + fires);
        assertEquals(fires, count(level, Blocks.GLASS, 65));
        // At zero intensity, sampled fires still go out, but the glass count shows no more glass
        // shattered.
        chunk.setData(DataAttachments.STABLE_FIRE_INTENSITY, 0.0F);
        level.tickChunk(chunk, 3);
        assertTrue(count(level, ModBlocks.FIRE.get(), 66) < fires);
        assertEquals(fires, count(level, Blocks.GLASS, 65));

        // The intensity is still zero from above, so PMWeather's full scan clears every fire and
        // every glass block stays.
        TestGame.run("pmw-optimizations off");
        cover(level);
        TestGame.CALLS.clear();
        level.tickChunk(chunk, 3);
        assertEquals(256, TestGame.calls("surface"));
        assertEquals(0, count(level, ModBlocks.FIRE.get(), 66));
        assertEquals(256, count(level, Blocks.GLASS, 65));
    }

    @Test
    void surfaceBudgetIsClampedAndPhasedOverFourTicks() {
        // A negative sample count is clamped to zero.
        assertEquals(0, BudgetPolicy.surfaceLimit(-3, 5));
        // Chunk (-1, 0) gives -31 mod 4 = 1, as tick -3 does.
        assertEquals(12, BudgetPolicy.phasedSurfaceLimit(3, 5, -1, 0, -3L));
        // Chunk (1, 2) gives 33 mod 4 = 1, but with no samples its phase gets none either.
        assertEquals(0, BudgetPolicy.phasedSurfaceLimit(0, 5, 1, 2, 5L));
    }

    /**
     * Puts glass at y 65 and PMWeather fire at y 66 in all 16 × 16 columns of chunk (0, 0),
     * replacing what was there.
     */
    private static void cover(ServerLevel level) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 65, z), Blocks.GLASS.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 66, z), ModBlocks.FIRE.get().defaultBlockState());
            }
        }
    }

    /**
     * Counts columns of chunk (0, 0) whose block at height y is the given block, from 0 to 256.
     */
    private static int count(ServerLevel level, Block block, int y) {
        int count = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                count += level.getBlockState(new BlockPos(x, y, z)).is(block) ? 1 : 0;
            }
        }
        return count;
    }
}
