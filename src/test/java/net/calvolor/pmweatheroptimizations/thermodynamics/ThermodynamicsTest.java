/*
 * Tests the thermodynamic optimizations. The first test checks that atmosphere samples are shared
 * within one cell, tick and set of flags, and that radar, client-level and fixed-argument calls
 * are not shared. The second test runs samples through the worker thread and checks that its
 * result matches ThermodynamicMath run directly on a snapshot. Other tests drive
 * ThermodynamicWorker by hand, using latches to hold its only thread busy, to check deduplication,
 * the queue bound, staleness and stop. The last test checks ThermodynamicMath against values
 * worked out by hand. The snapshot helper builds a calm snapshot, and await polls a count until it
 * reaches one.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.TestGame;

import org.junit.jupiter.api.Test;

class ThermodynamicsTest {
    private static final Vec3 SPOT = new Vec3(8.5D, 65.5D, 8.5D);
    /**
     * The worker test uses this cell key; the other two keys in that test differ from it only in
     * the second component.
     */
    private static final ThermodynamicWorker.CellKey KEY = new ThermodynamicWorker.CellKey(1, 0, 0, 4, 3, 0);

    @Test
    void atmosphereSamplesAreSharedPerCellTickAndFlags() throws Exception {
        MinecraftServer server = TestGame.start();
        ServerLevel level = TestGame.level(server, TestGame.PLAINS);
        TestGame.run("pmw-optimizations thermodynamic on");
        WeatherHandler weather = TestGame.weather(level);
        ThermodynamicEngine.AtmosphericDataPoint first = ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, null, true, true);
        // A point one block right, one block up and two blocks across still falls in the same
        // cell, so the very same sample object comes back.
        assertSame(first, ThermodynamicEngine.samplePoint(weather, SPOT.add(1.0D, 1.0D, 2.0D), level, null, 0, null, true, true));
        // Changing the first boolean flag gives a separate sample, because the flags are part of
        // what is shared.
        assertNotSame(first, ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, null, false, true));
        RadarBlockEntity radar = new RadarBlockEntity(BlockPos.containing(SPOT.x, SPOT.y, SPOT.z), Blocks.STONE.defaultBlockState());
        // The constructor's boolean true marks this anonymous level as client-side, and its
        // initializer gives it a chunk source over plains.
        Level client = new Level(new WritableLevelData(), TestGame.TEST_LEVEL, server.registryAccess(),
                Holder.direct(new DimensionType()), () -> null, true, false, 0L, 1000000) {
            {
                chunkSource = new ChunkSource(new ChunkGenerator(new BiomeSource(List.of(Holder.direct(TestGame.PLAINS)))));
            }
        };
        // Each call here skips the sharing, because it passes a radar, a non-null sixth argument
        // of 64, or the client level; two identical calls therefore give distinct objects.
        for (Runnable bypass : List.<Runnable>of(
                () -> assertNotSame(ThermodynamicEngine.samplePoint(weather, SPOT, level, radar, 0, null, true, true),
                        ThermodynamicEngine.samplePoint(weather, SPOT, level, radar, 0, null, true, true)),
                () -> assertNotSame(ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, 64, true, true),
                        ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, 64, true, true)),
                () -> assertNotSame(ThermodynamicEngine.samplePoint(weather, SPOT, client, null, 0, null, true, true),
                        ThermodynamicEngine.samplePoint(weather, SPOT, client, null, 0, null, true, true)))) {
            bypass.run();
        }
        server.tickServer();
        // After a server tick the sample shared earlier is no longer returned.
        assertNotSame(first, ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, null, true, true));
    }

    @Test
    void workerResultsServeTheirTickAndTheNext() throws Exception {
        MinecraftServer server = TestGame.start();
        ServerLevel level = TestGame.level(server, TestGame.PLAINS);
        WeatherHandler weather = TestGame.weather(level);
        level.getChunk(0, 0);
        TestGame.run("pmw-optimizations thermodynamic on");
        TestGame.run("pmw-optimizations thermodynamic multithread on");
        ThermodynamicWorker.Stats before = ThermodynamicSnapshots.status();
        ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, null, true, true);
        ThermodynamicWorker.Stats first = ThermodynamicSnapshots.status();
        // The worker may rarely finish between submit and poll; otherwise the sample falls back.
        assertEquals(1, first.fallbacks() + first.hits() - before.fallbacks() - before.hits());
        // Waits until the worker has no pending job, so its result exists before the tick
        // advances.
        await(() -> ThermodynamicSnapshots.status().pending() == 0 ? 1 : 0);

        server.tickServer();
        AtmosphereResult expected = ThermodynamicMath.calculate(
                ThermodynamicSnapshots.capture(weather, SPOT, level, null, 0, null, true, true).snapshot());
        // On the following tick the worker's result is served, and it must equal the math run
        // directly on a fresh capture.
        ThermodynamicEngine.AtmosphericDataPoint result = ThermodynamicEngine.samplePoint(weather, SPOT, level, null, 0, null, true, true);
        assertEquals(new ThermodynamicEngine.AtmosphericDataPoint(expected.temperature(), expected.dewpoint(),
                expected.pressure(), expected.virtualTemperature()), result);
        // Switches multithreading back off so the setting does not carry into other tests.
        TestGame.run("pmw-optimizations thermodynamic multithread off");
    }

    @Test
    void workerDeduplicatesBoundsItsQueueAndServesOnlyFreshResults() throws Exception {
        ThermodynamicWorker worker = new ThermodynamicWorker(4, 1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtmosphereSnapshot blocking = snapshot(0.0F, (x, y, z) -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return 0.0D;
        });
        ThermodynamicWorker.CellKey queued = new ThermodynamicWorker.CellKey(1, 1, 0, 4, 3, 0);
        worker.submit(KEY, 10L, 1L, blocking);
        // Before start, submit is ignored and nothing counts as submitted.
        assertEquals(0, worker.stats().submitted());
        worker.start(1);
        worker.submit(KEY, 10L, 1L, blocking);
        // The job now runs and blocks on release, holding the worker's only thread.
        started.await();
        // This repeat of the running KEY is deduplicated.
        worker.submit(KEY, 10L, 1L, blocking);
        worker.submit(queued, 10L, 1L, blocking);
        // With KEY running and queued waiting, the queue has no room for this third key.
        worker.submit(new ThermodynamicWorker.CellKey(1, 2, 0, 4, 3, 0), 10L, 1L, blocking);
        assertEquals(3, worker.stats().submitted());
        assertEquals(1, worker.stats().dropped());
        release.countDown();
        // completed - 1 reaches one only when both accepted jobs have finished.
        await(() -> worker.stats().completed() - 1);

        assertTrue(worker.poll(KEY, 10L, 1L).isPresent());
        assertTrue(worker.poll(KEY, 11L, 1L).isPresent());
        // A result made for tick 10 serves ticks 10 and 11 but not tick 12.
        assertEquals(Optional.empty(), worker.poll(KEY, 12L, 1L));
        // Polling queued with 2 in place of the 1 it was submitted with also finds nothing; both
        // misses count as stale.
        assertEquals(Optional.empty(), worker.poll(queued, 10L, 2L));
        assertEquals(2, worker.stats().stale());
        // The results served and the stale results have all been removed, so none are left.
        assertEquals(0, worker.stats().results());

        worker.submit(KEY, 20L, 1L, blocking);
        await(() -> worker.stats().completed() - 2);
        worker.stop();
        // stop drops the result finished for tick 20, so polling returns nothing.
        assertEquals(Optional.empty(), worker.poll(KEY, 20L, 1L));
        assertThrows(IllegalArgumentException.class, () -> worker.start(3));
    }

    @Test
    void mathFollowsAHandMadeSnapshot() {
        // No noise, at sea-level ground, at the time of day whose swing is zero, in a 0.15 biome:
        // the surface temperature is 5 plus three times humidity 0.4 raised to 0.3.
        AtmosphereResult calm = ThermodynamicMath.calculate(snapshot(0.0F, (x, y, z) -> 0.0D));
        assertEquals(5.0F + 3.0F * (float) Math.pow(0.4D, 0.3D), calm.temperature(), 1.0E-4F);
        // The ground height and the sample height are both 63, which gives the standard 1013.25
        // hPa.
        assertEquals(1013.25F, calm.pressure());
        assertTrue(calm.dewpoint() <= calm.temperature());
        // Moisture always raises the virtual temperature above the air temperature.
        assertTrue(calm.virtualTemperature() > calm.temperature());
        // Aloft the moisture correction divides by the pressure at the sample, not at the ground.
        AtmosphereResult aloft = ThermodynamicMath.calculate(new AtmosphereSnapshot(0.0D, 3063.0D, 0.0D, 0.15F, 0.4F,
                0.15F, 0.4F, 63, 63, 4320L, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2000.0F, 1000.0F, 12000.0F, (x, y, z) -> 0.0D));
        // This is the vapour pressure worked out from the dewpoint by the Magnus form, 6.11 ·
        // 10^(7.5·Td / (237.3 + Td)).
        float vapourPressure = 6.11F * (float) Math.pow(10.0D, 7.5F * aloft.dewpoint() / (237.3F + aloft.dewpoint()));
        assertEquals((aloft.temperature() + 273.15F) / (1.0F - 0.379F * vapourPressure / aloft.pressure()) - 273.15F,
                aloft.virtualTemperature(), 1.0E-4F);
        // A fire heat of 200 adds exactly 200 to the surface temperature.
        assertEquals(calm.temperature() + 200.0F, ThermodynamicMath.calculate(snapshot(200.0F, (x, y, z) -> 0.0D)).temperature(), 1.0E-3F);
        // With constant noise of 1, three octaves at gain 0.5 add 1 + 0.5 + 0.25 = 1.75.
        assertEquals(1.75F, ThermodynamicMath.fbm((x, y, z) -> 1.0D, 0.0D, 0.0D, 0.0D, 3, 2.0F, 0.5F, 1.0F));
        // An octave count of 0 still gives 1.0, the value of the first octave alone.
        assertEquals(1.0F, ThermodynamicMath.fbm((x, y, z) -> 1.0D, 0.0D, 0.0D, 0.0D, 0, 2.0F, 0.5F, 1.0F));
    }

    /**
     * Builds the calm snapshot that the test's first comment describes, with only the fire heat
     * and the noise left to vary.
     */
    private static AtmosphereSnapshot snapshot(float fireHeat, AtmosphereSnapshot.NoiseSampler noise) {
        return new AtmosphereSnapshot(0.0D, 63.0D, 0.0D, 0.15F, 0.4F, 0.15F, 0.4F, 63, 63, 4320L, 0,
                0.0F, 0.0F, 0.0F, fireHeat, 0.0F, 0.0F, 2000.0F, 1000.0F, 12000.0F, noise);
    }

    /**
     * Waits up to five seconds for the count to reach one or more.
     */
    private static void await(LongSupplier count) throws InterruptedException {
        // Makes up to 500 tries 10 ms apart and stops as soon as the count reaches one.
        for (int attempt = 0; attempt < 500 && count.getAsLong() < 1; attempt++) {
            Thread.sleep(10L);
        }
        assertTrue(count.getAsLong() >= 1);
    }
}
