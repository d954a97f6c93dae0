/*
 * Tests that the wind optimizations give the same answers as PMWeather's own code while doing less
 * work. The work saved is a cached storm type id, an early stop when casting exposure rays, cached
 * per-chunk fire intensity, reused surface heights in the damage pass, an early answer outside a
 * cyclone's bounds, and a shared refresh budget for wind loggers. Most tests start the shared
 * TestGame server, change a ServerConfig value or run the "pmw-optimizations off" command, and
 * compare the results or the call counts recorded in TestGame.CALLS. Some tests first clear CALLS
 * so that only the calls of the step under test are counted.
 */
package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.util.Util;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WindEngine;
import dev.protomanly.pmweather.weather.storms.Cyclone;
import dev.protomanly.pmweather.weather.storms.StormType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elton.windmeter.block.entity.WindLoggerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.junit.jupiter.api.Test;

class WindTest {
    @Test
    void stormTypeIdIsBuiltOnceWhileOn() throws Exception {
        TestGame.start();
        StormType type = new StormType("pmweather", "supercell");
        String id = type.getId();
        assertEquals("pmweather:supercell", id);
        // assertSame shows that the second call returns the cached String instead of building a
        // new one.
        assertSame(id, type.getId());
        TestGame.run("pmw-optimizations off");
        assertEquals(id, type.getId());
        // With the optimizations off, each call builds a new string, so the values stay equal but
        // are no longer the same instance.
        assertNotSame(type.getId(), type.getId());
    }

    @Test
    void windExposureStopsAtTheFirstRayThatReachesSky() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        Vec3 spot = new Vec3(8.5D, 65.0D, 8.5D);
        level.setBlockAndUpdate(new BlockPos(8, 70, 8), Blocks.STONE.defaultBlockState());
        // The stone at y 70 stops the first ray, so the second ray reaches the sky and ends the
        // check after two clip calls.
        assertTrue(Util.canWindAffect(spot, level));
        assertEquals(2, TestGame.calls("clip"));

        TestGame.CALLS.clear();
        // At y 40 no ray gets out, so all five rays are cast before the answer false is known.
        assertFalse(Util.canWindAffect(new Vec3(8.5D, 40.0D, 8.5D), level));
        assertEquals(5, TestGame.calls("clip"));

        // With the short circuit off, every ray is cast even after one has already reached the
        // sky.
        ServerConfig.WIND_EXPOSURE_SHORT_CIRCUIT_ENABLED.set(false);
        TestGame.CALLS.clear();
        assertTrue(Util.canWindAffect(spot, level));
        assertEquals(5, TestGame.calls("clip"));
    }

    @Test
    void fireIntensityIsReusedWithinTwentyTicksPerLevelAndUnloadedChunksGiveZero() throws Exception {
        MinecraftServer server = TestGame.start();
        ServerLevel level = TestGame.level(server, TestGame.PLAINS);
        LevelChunk chunk = level.getChunk(0, 0);
        ChunkPos pos = chunk.getPos();
        chunk.setData(DataAttachments.STABLE_FIRE_INTENSITY, 3.0F);
        GameBusEvents.ServerTicks = 40;
        assertEquals(3.0F, WindEngine.getFireIntensity(level, pos));
        // A different level keeps its own cache entry, so the overworld does not get the 3 cached
        // for this level.
        assertEquals(6.0F, WindEngine.getFireIntensity(server.overworld(), pos));
        chunk.setData(DataAttachments.STABLE_FIRE_INTENSITY, 5.0F);
        GameBusEvents.ServerTicks = 59;
        // Tick 59 is still within the twenty ticks that began at 40, so the cached 3 comes back
        // although the chunk now holds 5.
        assertEquals(3.0F, WindEngine.getFireIntensity(level, pos));
        GameBusEvents.ServerTicks = 60;
        // At tick 60 the cached value has expired and the chunk's 5 is read again.
        assertEquals(5.0F, WindEngine.getFireIntensity(level, pos));

        chunk.setData(DataAttachments.STABLE_FIRE_INTENSITY, 7.0F);
        ServerConfig.FIRE_INTENSITY_CACHE_MAXIMUM_SIZE.set(8);
        // Changing the cache's size limit drops the cached 5, so the new 7 is read although the
        // tick is still 60.
        assertEquals(7.0F, WindEngine.getFireIntensity(level, pos));

        assertEquals(0.0F, WindEngine.getFireIntensity(level, new ChunkPos(5, 5)));
        // An unloaded chunk gives 0 and is not loaded by the lookup.
        assertNull(level.getChunkSource().getChunkNow(5, 5));
        TestGame.run("pmw-optimizations off");
        assertEquals(0.0F, WindEngine.getFireIntensity(level, new ChunkPos(5, 5)));
        // With the optimizations off, the same answer of 0 loads the chunk as a side effect.
        assertNotNull(level.getChunkSource().getChunkNow(5, 5));
    }

    @Test
    void fireIntensityCacheEmptiesOnANewEpochAndTakesNoNewKeysWhenFull() {
        FireIntensityCache cache = new FireIntensityCache(1);
        Object level = new Object();
        assertTrue(cache.put(level, 1L, 10L, 2.0F));
        // With room for one entry, a second key in the same epoch is refused.
        assertFalse(cache.put(level, 1L, 11L, 3.0F));
        // A key that is already stored may still be overwritten while the cache is full.
        assertTrue(cache.put(level, 1L, 10L, 4.0F));
        assertEquals(4.0F, cache.get(level, 1L, 10L));
        // A new epoch empties the cache first, so key 11 now fits.
        assertTrue(cache.put(level, 2L, 11L, 3.0F));
    }

    @Test
    void damagePassReusesTheSurfaceHeightItFound() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        level.getChunk(0, 0);
        Storm storm = new Storm(TestGame.weather(level), StormType.SQUALL, new Vec3(8.0D, 65.0D, 8.0D), 4);
        TestGame.CALLS.clear();
        storm.doDamage();
        // The pass reuses each surface height it finds for the wind, making four heightmap calls
        // against the eight it makes with the reuse off.
        assertEquals(4, TestGame.calls("heightmap"));

        ServerConfig.DAMAGE_WIND_HEIGHT_REUSE_ENABLED.set(false);
        TestGame.CALLS.clear();
        storm.doDamage();
        assertEquals(8, TestGame.calls("heightmap"));
    }

    @Test
    void damagePassGetsTheSameWindWithTheReuseAtNegativeColumns() {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        WeatherHandler weather = TestGame.weather(level);
        // Column (-5, -5) stands six blocks above (-4, -4), which the wind's own lookup names.
        for (int y = 65; y <= 70; y++) {
            level.setBlockAndUpdate(new BlockPos(-5, y, -5), Blocks.STONE.defaultBlockState());
        }
        BlockPos top = new BlockPos(-5, 70, -5);
        Vec3 wind = WindEngine.getWind(top.getCenter(), level, false, false, false, true);
        // An updraft that takes the wind just past the damage threshold of 40.
        double lift = Math.sqrt(40.01D * 40.01D - wind.x * wind.x - wind.z * wind.z) - wind.y;
        // This extra storm adds only an upward wind, so the total wind at the pillar's top has a
        // length of exactly 40.01.
        weather.getStorms().add(new Storm(weather, StormType.SQUALL, Vec3.ZERO, 0) {
            @Override
            public Vec3 getRawWind(Vec3 pos) {
                return new Vec3(0.0D, lift, 0.0D);
            }
        });
        // A storm centred on the pillar's top runs the damage pass; the stone can only break if
        // the pass finds the same wind that getWind gave above.
        new Storm(weather, StormType.SQUALL, top.getCenter(), 0).doDamage();
        assertTrue(level.getBlockState(top).isAir());
    }

    @Test
    void cycloneAnswersOutsideItsBoundsBeforeTheFullComputation() throws Exception {
        Cyclone cyclone = new Cyclone(TestGame.weather(TestGame.start().overworld()), new Vec3(0.0D, 65.0D, 0.0D), 40);
        Vec3 boundary = new Vec3(24.0D, 65.0D, 32.0D);
        Vec3 inside = new Vec3(12.0D, 65.0D, 16.0D);
        // The point (24, 32) lies exactly 40 blocks from the centre, because 24² + 32² = 1600 =
        // 40², so it counts as outside and the shared Vec3.ZERO comes back at once.
        assertSame(Vec3.ZERO, cyclone.getRawWind(boundary));
        Vec3 wind = cyclone.getRawWind(inside);
        TestGame.run("pmw-optimizations off");
        Vec3 original = cyclone.getRawWind(boundary);
        assertNotSame(Vec3.ZERO, original);
        // The full computation also finds no wind there, but returns it as a new vector.
        assertEquals(0.0D, original.length());
        // Inside, at 20 blocks from the centre, both paths give the same horizontal wind.
        assertEquals(cyclone.getRawWind(inside).x, wind.x);
        assertEquals(cyclone.getRawWind(inside).z, wind.z);
        // Just short of 40 blocks (24² + 31.999² ≈ 1599.94) still counts as inside.
        assertFalse(CycloneBounds.outside(0.0D, 0.0D, 24.0D, 31.999D, 40));
        // A distance exactly equal to a size of 50000 counts as outside, as at 40.
        assertTrue(CycloneBounds.outside(0.0D, 0.0D, 0.0D, 50000.0D, 50000));
    }

    @Test
    void windLoggersShareAPerTickRefreshBudget() throws Exception {
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.PLAINS);
        ServerConfig.WIND_LOGGER_REFRESHES_PER_LEVEL_TICK.set(2);
        List<WindLoggerBlockEntity> loggers = new ArrayList<>();
        // The loggers stand two blocks apart on channels 0 to 5; the checks below count only the
        // loggers from index 1 up.
        for (int channel = 0; channel <= 5; channel++) {
            BlockPos pos = new BlockPos(channel * 2, 65, 0);
            WindLoggerBlockEntity logger = new WindLoggerBlockEntity(pos, WindLoggerBlockEntity.WIND_LOGGER.defaultBlockState());
            logger.channel = channel;
            logger.setLevel(level);
            level.addBlockEntityTicker(() -> logger.tick(level, pos, logger.getBlockState()));
            loggers.add(logger);
        }
        int[] sizes = new int[loggers.size()];
        // These arrays hold, for each logger, the tick of its last refresh and the tick at which
        // its first search was seen, 0 until then.
        long[] lastRefresh = new long[loggers.size()];
        long[] searched = new long[loggers.size()];
        for (int tick = 1; tick <= 40; tick++) {
            level.tick();
            int refreshes = 0;
            for (int index = 1; index < loggers.size(); index++) {
                // lastSearch starts at Long.MIN_VALUE, so any other value means that the logger
                // has searched.
                if (searched[index] == 0 && loggers.get(index).lastSearch != Long.MIN_VALUE) {
                    searched[index] = tick;
                }
                int size = loggers.get(index).windLog.size();
                // A longer log means that the logger refreshed during this tick.
                if (size > sizes[index]) {
                    refreshes++;
                    // A refresh may be put off, but it never comes within ten ticks of the same
                    // logger's previous refresh.
                    assertTrue(lastRefresh[index] == 0 || tick - lastRefresh[index] >= 10, "logger " + index);
                    lastRefresh[index] = tick;
                    sizes[index] = size;
                }
            }
            assertTrue(refreshes <= 2, "refreshes at tick " + tick);
        }
        // Channel 0 keeps the original schedule: every tenth tick, and its anemometer search on the fortieth.
        assertEquals(4, loggers.get(0).windLog.size());
        assertEquals(40L, loggers.get(0).lastSearch);
        // The others search each on a tick of its own before that.
        assertEquals(5, Arrays.stream(searched, 1, 6).filter(tick -> tick > 0 && tick < 40).distinct().count());
        for (int index = 1; index < loggers.size(); index++) {
            // Even with the budget, each of these loggers records at least three entries in forty
            // ticks.
            assertTrue(loggers.get(index).windLog.size() >= 3, "logger " + index);
        }
        TestGame.run("pmw-optimizations off");
        int before = loggers.get(1).windLog.size();
        for (int tick = 0; tick < 10; tick++) {
            level.tick();
        }
        // With the optimizations off, logger 1 adds exactly one entry in ten ticks.
        assertEquals(before + 1, loggers.get(1).windLog.size());
    }

    @Test
    void loggerRefreshesKeepToTheLimitAndServeTheLongestDeferredFirst() {
        Object level = new Object();
        Object first = new Object();
        Object second = new Object();
        Object third = new Object();
        Object late = new Object();
        // With a limit of one, first refreshes at tick 10, and asking again in the same tick still
        // gives true.
        assertTrue(CompatibilityPolicy.windLoggerRefreshDue(level, first, 10L, 0, 1));
        assertTrue(CompatibilityPolicy.windLoggerRefreshDue(level, first, 10L, 0, 1));
        // second and third are refused at tick 10 and wait, with second ahead because it was
        // refused first.
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, second, 10L, 0, 1));
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, third, 10L, 0, 1));
        // At tick 11 the one slot goes to second, which has waited longest, so late and third are
        // refused after it.
        assertTrue(CompatibilityPolicy.windLoggerRefreshDue(level, second, 11L, 0, 1));
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, late, 11L, 9, 1));
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, third, 11L, 0, 1));
        // At tick 12 third, waiting since tick 10, goes ahead of late, waiting since tick 11, even
        // though late asks first.
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, late, 12L, 9, 1));
        assertTrue(CompatibilityPolicy.windLoggerRefreshDue(level, third, 12L, 0, 1));
        assertTrue(CompatibilityPolicy.windLoggerRefreshDue(level, late, 13L, 9, 1));
        // late takes the slot at tick 13, so first, asking after it, is refused.
        assertFalse(CompatibilityPolicy.windLoggerRefreshDue(level, first, 13L, 0, 1));
    }
}
