/*
 * Tests the precipitation optimizations on TestGame levels of one biome. It covers the per-tick
 * attempt budget, the per-tick rain query cache and the temperature-only sampling path. It also
 * covers column noise reuse through PrecipitationColumnContext, PrecipitationSampleCache and
 * TickCache on their own, and the centre-biome fallback for unloaded neighbours. Most tests call
 * tickPrecipitation on one column. They read the outcome from placed snow, from TestGame.CALLS, or
 * from the caches' server-wide stats. The stats accumulate across tests, so they are always
 * compared as differences.
 */
package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.storms.Squall;
import dev.protomanly.pmweather.weather.storms.StormType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.junit.jupiter.api.Test;

class PrecipitationTest {
    /**
     * The centre of block (8, 65, 8), the block above COLUMN's surface.
     */
    private static final Vec3 SPOT = new Vec3(8.5D, 65.5D, 8.5D);
    /**
     * The column under SPOT, and where snow settles on it.
     */
    private static final BlockPos COLUMN = new BlockPos(8, 0, 8);
    /**
     * snow() counts layers from this same height, 65.
     */
    private static final BlockPos SNOW = new BlockPos(8, 65, 8);

    @Test
    void attemptsStayWithinTheBudgetAndRotateOverAll() throws Exception {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.FROZEN);
        // Four attempts per level tick across all columns of the level.
        ServerConfig.PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK.set(4);
        // 31 columns outside the spawn chunks, each attempted once a tick: every allowed attempt
        // leaves snow.
        for (int tick = 0; tick < 8; tick++) {
            attemptColumns(level);
            // Every allowed attempt lays one layer, so the total grows by exactly four per tick:
            // 4, 8, … 32.
            assertEquals(4 * (tick + 1), totalSnow(level), "tick " + tick);
            // A new level tick gives a new budget of four.
            level.tick();
        }
        // 32 allowed attempts reached all 31 columns. The budget therefore moves on each tick
        // instead of serving the same four columns.
        for (int column = 0; column < 31; column++) {
            assertTrue(snow(level, 32 + column) > 0, "column " + column);
        }
        TestGame.run("pmw-optimizations off");
        attemptColumns(level);
        // Unbudgeted, all 31 attempts lay snow: 32 + 31 = 63.
        assertEquals(32 + 31, totalSnow(level));
    }

    @Test
    void rainQueriesAreAnsweredFromTheCacheWithinOneTick() throws Exception {
        MinecraftServer server = TestGame.start();
        ServerLevel level = TestGame.level(server, TestGame.PLAINS);
        BlockPos top = new BlockPos(3, 65, 3);
        BlockPos roof = top.offset(0, 2, 0);
        RainQueryCache.Stats before = RainQueryCache.serverStats();
        // The first query in this tick is a miss, and its answer is written to the cache.
        assertTrue(level.isRainingAt(top));
        // A roof two blocks above; the next query in the same tick still gets the cached true,
        // which counts as a hit.
        level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
        assertTrue(level.isRainingAt(top));
        RainQueryCache.Stats after = RainQueryCache.serverStats();
        // Two lookups: one miss with its write, then one hit.
        assertEquals(before.lookups() + 2, after.lookups());
        assertEquals(before.hits() + 1, after.hits());
        assertEquals(before.misses() + 1, after.misses());
        assertEquals(before.writes() + 1, after.writes());

        // A new server tick empties the cache, so the roof is now seen.
        server.tickServer();
        assertFalse(level.isRainingAt(top));
        // Removing the roof within the same tick still returns the cached false.
        level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
        assertFalse(level.isRainingAt(top));
        // Turning the optimizations off and on again empties the cache, so the fresh answer sees
        // the open sky.
        TestGame.run("pmw-optimizations off");
        TestGame.run("pmw-optimizations on");
        assertTrue(level.isRainingAt(top));

        // With the cache disabled, a query sees the new roof and adds no lookup to the stats.
        ServerConfig.RAIN_QUERY_CACHE_ENABLED.set(false);
        level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
        long lookups = RainQueryCache.serverStats().lookups();
        assertFalse(level.isRainingAt(top));
        assertEquals(lookups, RainQueryCache.serverStats().lookups());
    }

    @Test
    void allowedAttemptsSampleTheTemperatureAlone() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        WeatherHandler weather = TestGame.weather(level);
        ServerConfig.RAIN_QUERY_CACHE_ENABLED.set(false);
        List<ThermodynamicEngine.AtmosphericDataPoint> seen = new ArrayList<>();
        // A storm over the column that reads the air where the attempt samples it.
        weather.getStorms().add(new Storm(weather, StormType.SQUALL, SPOT, 16) {
            @Override
            public float getTemperatureOffset(Vec3 pos) {
                seen.add(ThermodynamicEngine.samplePoint(weather, pos, level, null, 0, null, true, false));
                return 0.0F;
            }
        });
        level.tickPrecipitation(COLUMN);
        // With the temperature path on, the attempt's sample carries its temperature and zero for
        // the other three components.
        ThermodynamicEngine.AtmosphericDataPoint alone = seen.get(0);
        ServerConfig.PRECIPITATION_TEMPERATURE_PATH_ENABLED.set(false);
        seen.clear();
        level.tickPrecipitation(COLUMN);
        ThermodynamicEngine.AtmosphericDataPoint full = seen.get(0);
        assertNotEquals(full, alone);
        // The full sample, taken with the path off, differs, yet has the same temperature as the
        // temperature-only one.
        assertEquals(new ThermodynamicEngine.AtmosphericDataPoint(full.temperature(), 0.0F, 0.0F, 0.0F), alone);
    }

    @Test
    void rainLevelIsZeroWhileOptimizationsAreOn() throws Exception {
        ServerLevel level = TestGame.start().overworld();
        assertEquals(0.0F, level.getRainLevel(1.0F));
        TestGame.run("pmw-optimizations off");
        assertEquals(1.0F, level.getRainLevel(1.0F));
    }

    @Test
    void columnLookupsAreMadeOncePerPrecipitationType() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        // A squall over the column adds its own noise sum to each sample.
        TestGame.weather(level).getStorms().add(new Squall(TestGame.weather(level), SPOT, 32));
        PrecipitationColumnContext.FbmStats before = PrecipitationColumnContext.serverFbmStats();
        TestGame.CALLS.clear();
        // Where it rains, the attempt asks for the precipitation type once, through the rain query.
        level.tickPrecipitation(COLUMN);
        PrecipitationColumnContext.FbmStats after = PrecipitationColumnContext.serverFbmStats();
        // Three samples of eight noise sums and the squall's: five column sums, one per height and the squall's differ.
        assertEquals(27, after.lookups() - before.lookups());
        assertEquals(9, after.misses() - before.misses());
        // The chunk's data attachment is read once in the whole attempt.
        assertEquals(1, TestGame.calls("data"));
    }

    @Test
    void noiseSumsAreKeyedByRawBitsAndTheNoiseInstance() {
        // begin and end bracket the scope in which fbm results are reused.
        PrecipitationColumnContext.begin();
        long misses = PrecipitationColumnContext.serverFbmStats().misses();
        PrecipitationColumnContext.fbm(new Vec3(0.0D, 1.0D, 2.0D), 2, 2.0F, 0.5F, 1.0F);
        // -0.0 equals 0.0 as a double but differs in raw bits, so this call misses. The third call
        // repeats the first and hits, which makes two misses.
        PrecipitationColumnContext.fbm(new Vec3(-0.0D, 1.0D, 2.0D), 2, 2.0F, 0.5F, 1.0F);
        PrecipitationColumnContext.fbm(new Vec3(0.0D, 1.0D, 2.0D), 2, 2.0F, 0.5F, 1.0F);
        assertEquals(misses + 2, PrecipitationColumnContext.serverFbmStats().misses());
        SimplexNoise noise = ThermodynamicEngine.noise;
        // A different noise instance misses even with identical arguments. The original is
        // restored before end so other tests use it.
        ThermodynamicEngine.noise = new SimplexNoise(RandomSource.create(1L));
        PrecipitationColumnContext.fbm(new Vec3(0.0D, 1.0D, 2.0D), 2, 2.0F, 0.5F, 1.0F);
        ThermodynamicEngine.noise = noise;
        PrecipitationColumnContext.end();
        assertEquals(misses + 3, PrecipitationColumnContext.serverFbmStats().misses());
    }

    @Test
    void samplesAreReusedWithinOneAttempt() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.FROZEN);
        long lookups = PrecipitationColumnContext.serverFbmStats().lookups();
        TestGame.CALLS.clear();
        // Where it snows, the rain query and PMWeather's handler both ask for the same column's type.
        level.tickPrecipitation(COLUMN);
        assertTrue(level.getBlockState(SNOW).is(Blocks.SNOW));
        // 24 is three samples of eight noise sums with no storm: one sampling's worth, although
        // two requests for the column's type were made.
        assertEquals(24, PrecipitationColumnContext.serverFbmStats().lookups() - lookups);
        // The chunk data is read once even though two callers ask for the column's type.
        assertEquals(1, TestGame.calls("data"));
    }

    @Test
    void sampleCacheKeepsThirtyTwoSamplesKeyedByRawBitsAndIdentity() {
        PrecipitationSampleCache<String> cache = new PrecipitationSampleCache<>();
        Object handler = new Object();
        Object level = new Object();
        // Stored before begin; begin discards it, so the lookup below finds nothing.
        cache.put(handler, Vec3.ZERO, level, null, 0, null, false, false, "before");
        cache.begin();
        assertNull(cache.get(handler, Vec3.ZERO, level, null, 0, null, false, false));
        // 33 distinct positions into a cache of 32.
        for (int index = 0; index < 33; index++) {
            cache.put(handler, new Vec3(index, 0.0D, 0.0D), level, null, 0, 1000, false, false, "sample " + index);
        }
        // The 33rd entry, x = 32, was not stored.
        assertNull(cache.get(handler, new Vec3(32.0D, 0.0D, 0.0D), level, null, 0, 1000, false, false));
        // Index 0 held this same key, so this put replaces its value.
        cache.put(handler, Vec3.ZERO, level, null, 0, 1000, false, false, "again");
        // Integer.valueOf(1000) is outside the default Integer cache, so it is generally a
        // different object from the 1000 boxed above. The hit shows that this argument is compared
        // by value.
        assertEquals("again", cache.get(handler, new Vec3(0.0D, 0.0D, 0.0D), level, null, 0, Integer.valueOf(1000), false, false));
        // -0.0 misses against 0.0 because positions are keyed by raw bits.
        assertNull(cache.get(handler, new Vec3(-0.0D, 0.0D, 0.0D), level, null, 0, 1000, false, false));
        // A different handler object misses.
        assertNull(cache.get(new Object(), Vec3.ZERO, level, null, 0, 1000, false, false));

        // Inside an attempt, with nothing captured yet, the given height passes through.
        PrecipitationSampleCache.beginServerAttempt();
        assertEquals(5, PrecipitationSampleCache.serverGroundHeight(5));
        // Once captured, the captured value replaces the argument, even when it is null.
        PrecipitationSampleCache.captureServerGroundHeight(null);
        assertNull(PrecipitationSampleCache.serverGroundHeight(5));
        PrecipitationSampleCache.endServerAttempt();
        // After the attempt ends, the argument passes through again.
        assertEquals(5, PrecipitationSampleCache.serverGroundHeight(5));
    }

    @Test
    void neighbourBiomesComeFromTheCentreOrTheBiomeSourceWithoutLoading() throws Exception {
        // Snowy plains with plains and desert 64 blocks around, in the rain.
        ServerLevel level = TestGame.start().overworld();
        BlockPos column = new BlockPos(-8, 0, -8);
        // Rain cache off, so each tickPrecipitation below works out its own answer.
        ServerConfig.RAIN_QUERY_CACHE_ENABLED.set(false);
        ServerConfig.CENTER_BIOME_FALLBACK_ENABLED.set(false);
        // With fallback off, neighbours come from the biome source, and the warmer plains and
        // desert keep snow from settling.
        level.tickPrecipitation(column);
        assertTrue(level.getBlockState(new BlockPos(-8, 65, -8)).isAir());
        ServerConfig.CENTER_BIOME_FALLBACK_ENABLED.set(true);
        level.tickPrecipitation(column);
        // With fallback on, the snowy centre biome stands in for unloaded neighbours and snow
        // settles.
        assertTrue(level.getBlockState(new BlockPos(-8, 65, -8)).is(Blocks.SNOW));
        // The west neighbour at (-72, -8) lies in chunk (floor(-72/16), floor(-8/16)) = (-5, -1),
        // and it is still unloaded.
        assertNull(level.getChunkSource().getChunkNow(-5, -1));
        TestGame.run("pmw-optimizations off");
        level.tickPrecipitation(column);
        // PMWeather's own path loads that chunk.
        assertNotNull(level.getChunkSource().getChunkNow(-5, -1));
    }

    @Test
    void centreBiomeIsUsedOnlyForLoadedPrecipitationQueriesWithoutRadar() {
        // Only (true, true, false, true) selects the centre biome. Each assertion after it flips
        // exactly one argument and gets false.
        assertTrue(BiomeFallbackPolicy.useCenterBiome(true, true, false, true));
        assertFalse(BiomeFallbackPolicy.useCenterBiome(false, true, false, true));
        assertFalse(BiomeFallbackPolicy.useCenterBiome(true, false, false, true));
        assertFalse(BiomeFallbackPolicy.useCenterBiome(true, true, true, true));
        assertFalse(BiomeFallbackPolicy.useCenterBiome(true, true, false, false));
    }

    @Test
    void tickCacheHoldsOneEpochAndTakesNoNewKeysWhenFull() {
        TickCache<String> cache = new TickCache<>(1);
        Object level = new Object();
        // Capacity 1: the first key of epoch 1 is accepted.
        assertTrue(cache.put(new TickCache.Key(level, 1L, 0, 0, 0, 0, 0), "first"));
        // Full: a new key in the same epoch is refused and put returns false.
        assertFalse(cache.put(new TickCache.Key(level, 1L, 1, 0, 0, 0, 0), "second"));
        // Keys differ by level object, so another level's key misses.
        assertNull(cache.get(new TickCache.Key(new Object(), 1L, 0, 0, 0, 0, 0)));
        assertEquals("first", cache.get(new TickCache.Key(level, 1L, 0, 0, 0, 0, 0)));
        // A key for tick 2 does not see epoch 1's entry.
        assertNull(cache.get(new TickCache.Key(level, 2L, 0, 0, 0, 0, 0)));
        // A key from a new epoch is accepted although the cache was full, so the old epoch's
        // contents no longer count.
        assertTrue(cache.put(new TickCache.Key(level, 2L, 1, 0, 0, 0, 0), "second"));
        // Cells are floored: -0.5 / 16 gives -1 and 17.9 / 16 gives 1.
        assertEquals(-1, TickCache.cell(-0.5D, 16));
        assertEquals(1, TickCache.cell(17.9D, 16));
    }

    private static void attemptColumns(ServerLevel level) {
        // Columns x = 32 to 62 on row z = 32.
        for (int column = 0; column < 31; column++) {
            level.tickPrecipitation(new BlockPos(32 + column, 0, 32));
        }
    }

    /**
     * Snow stacked on the grass of column (x, 32).
     */
    private static int snow(ServerLevel level, int x) {
        // Counts consecutive snow blocks upward from y 65 and stops at the first block that is not
        // snow.
        int snow = 0;
        while (level.getBlockState(new BlockPos(x, 65 + snow, 32)).is(Blocks.SNOW)) {
            snow++;
        }
        return snow;
    }

    private static int totalSnow(ServerLevel level) {
        // Sums snow() over the 31 columns that attemptColumns visits.
        int total = 0;
        for (int column = 0; column < 31; column++) {
            total += snow(level, 32 + column);
        }
        return total;
    }
}
