/*
 * Gathers, on the server thread, every world value the thermodynamic calculation reads into an
 * immutable AtmosphereSnapshot, so a background ThermodynamicWorker can compute it without
 * touching the level. These values are the averaged biome climate, ground height, season offsets,
 * fire heat, storm cooling and the noise function. capture returns the snapshot with a CellKey,
 * and callers then pass both through the static submit and poll methods to one shared worker. A
 * separate per-key cache of atmospheric data points is emptied of its engine position whenever the
 * level, radar or generation changes. stop resets the worker, the context ids and both caches
 * together.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.seasons.SeasonHandler;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WindEngine;

import java.util.IdentityHashMap;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.BiomeFallbackPolicy;
import net.calvolor.pmweatheroptimizations.PrecipitationGate;
import net.calvolor.pmweatheroptimizations.TickCache;

public final class ThermodynamicSnapshots {
	/**
	 * A plus-shaped pattern of five samples: capture scales each offset by 64 blocks, giving the
	 * centre and one point 64 blocks away along each horizontal axis.
	 */
	private static final int[][] BIOME_OFFSETS = {{-1, 0}, {0, -1}, {0, 0}, {0, 1}, {1, 0}};
	/**
	 * The worker keeps at most 4096 finished results and accepts at most 64 queued jobs.
	 */
	private static final ThermodynamicWorker WORKER =
			new ThermodynamicWorker(4096, 64);
	private static final TickCache<ThermodynamicEngine.AtmosphericDataPoint> ATMOSPHERE_CACHE =
			new TickCache<>(4096);
	/**
	 * Maps each level, then each weather handler, to a small integer for CellKey; identity maps
	 * make two distinct but equal objects get separate ids.
	 */
	private static final IdentityHashMap<ServerLevel, IdentityHashMap<WeatherHandler, Integer>> CONTEXT_IDS =
			new IdentityHashMap<>();
	/**
	 * The last level, radar and generation seen by cachedAtmosphere; any change clears
	 * ThermodynamicEngine.cachedPos.
	 */
	private static Level originalCacheLevel;
	private static RadarBlockEntity originalCacheRadar;
	private static long originalCacheGeneration = Long.MIN_VALUE;
	private static int nextContextId = 1;

	private ThermodynamicSnapshots() {
	}

	public record Captured(ThermodynamicWorker.CellKey key, AtmosphereSnapshot snapshot) {
	}

	public static Captured capture(WeatherHandler weatherHandler,
								   Vec3 position,
								   Level level,
								   RadarBlockEntity radar,
								   int advance,
								   Integer explicitGroundHeight,
								   boolean fireAffects,
								   boolean stormsAffect) {
		// Only plain server-thread lookups can be snapshotted for the worker
		if (radar != null || explicitGroundHeight != null ||
				!(level instanceof ServerLevel serverLevel) ||
				!serverLevel.getServer().isSameThread()) {
			return null;
		}

		// The noise instance is captured as a method reference, so the worker samples the same
		// generator; before it exists, no snapshot can be made.
		SimplexNoise noise = WindEngine.simplexNoise;
		if (noise == null) {
			return null;
		}

		BlockPos center = BlockPos.containing(position.x, position.y, position.z);
		// getChunkNow returns null for an unloaded chunk, so capture gives up rather than loading
		// terrain.
		LevelChunk centerChunk = loadedChunk(serverLevel, center);
		if (centerChunk == null) {
			return null;
		}

		Holder<Biome> centerBiome = centerChunk.getNoiseBiome(
				QuartPos.fromBlock(center.getX()),
				QuartPos.fromBlock(center.getY()),
				QuartPos.fromBlock(center.getZ()));
		float biomeTemperature = 0;
		float humidity = 0;
		// Example: four biomes at 0.8 and one at 2.0 sum to 5.2, giving an average of 1.04;
		// negative downfall counts as 0.
		for (int[] offset : BIOME_OFFSETS) {
			BlockPos samplePosition = center.offset(
					offset[0] * 64,
					0,
					offset[1] * 64);
			Biome biome = biomeWithoutLoading(serverLevel, samplePosition, centerBiome).value();
			biomeTemperature += biome.getBaseTemperature();
			humidity += Math.max(biome.getModifiedClimateSettings().downfall(), 0);
		}
		biomeTemperature /= BIOME_OFFSETS.length;
		humidity /= BIOME_OFFSETS.length;

		// Plains climate is used as the ground reference that humidity blends toward at altitude.
		Holder<Biome> plains = serverLevel.registryAccess()
				.registryOrThrow(Registries.BIOME)
				.getHolderOrThrow(Biomes.PLAINS);
		float groundBiomeTemperature = plains.value().getBaseTemperature();
		float groundBiomeHumidity = Math.max(plains.value().getModifiedClimateSettings().downfall(), 0);
		// The mask gives chunk-local coordinates; adding 1 puts ground height on the first block
		// above the top motion-blocking block.
		int groundHeight = centerChunk.getHeight(
				Heightmap.Types.MOTION_BLOCKING,
				center.getX() & 15,
				center.getZ() & 15) + 1;
		float transformedHumidity = transformedHumidity(humidity, groundBiomeHumidity, position.y);

		float seasonTemperatureEffect = 0;
		float seasonDewpointEffect = 0;
		float seasonHumidityEffect = 0;
		// Positive season swings are damped (temperature by 4, dewpoint by 7), and above 0.75
		// transformed humidity the effect shrinks linearly to zero at 1.0. Example: season 0.8 at
		// humidity 0.85 gives 0.8/4 = 0.2, times (1 − 0.4) = 0.12, times 34 = 4.08.
		if (ServerConfig.doSeasons) {
			float seasonEffect = SeasonHandler.getSeasonEffectSine(serverLevel, 0);
			float temperatureEffect = seasonEffect;
			if (temperatureEffect > 0) {
				temperatureEffect /= 4;
			}
			if (transformedHumidity > 0.75f) {
				temperatureEffect *= 1 - (transformedHumidity - 0.75f) * 4;
			}
			seasonTemperatureEffect = temperatureEffect * 34;

			float dewpointEffect = seasonEffect;
			if (dewpointEffect > 0) {
				dewpointEffect /= 7;
			}
			// Unlike temperature, the humidity damping applies to dewpoint only when it is
			// negative.
			if (dewpointEffect < 0 && transformedHumidity > 0.75f) {
				dewpointEffect *= 1 - (transformedHumidity - 0.75f) * 4;
			}
			seasonDewpointEffect = dewpointEffect * 8;

			// This uses a phase of 3.5 and shifts the sine up by 1 before scaling by 5.
			float humidityEffect = SeasonHandler.getSeasonEffectSine(weatherHandler.getWorld(), 3.5f) + 1;
			if (transformedHumidity > 0.75f) {
				humidityEffect *= 1 - (transformedHumidity - 0.75f) * 4;
			}
			seasonHumidityEffect = humidityEffect * 5;
		}

		float fireHeat = 0;
		float fireIntensity = 0;
		if (fireAffects) {
			fireIntensity = centerChunk.getData(DataAttachments.STABLE_FIRE_INTENSITY);
			// below is zero at or above ground and negative beneath it. Fire keeps full strength
			// down to 4 blocks below ground, is halved at 8 and gone at 12. Heat is intensity
			// squared times 12.5, capped at 1000; intensity 4 gives 200.
			float below = Math.min((float) position.y - groundHeight, 0);
			fireIntensity *= 1 - Mth.clamp((below + 4) / -8, 0, 1);
			fireHeat = Math.min(Mth.square(fireIntensity) * 12.5f, 1000);
		}

		float stormCooling = 0;
		if (stormsAffect) {
			for (Storm storm : weatherHandler.getStorms()) {
				stormCooling += storm.getTemperatureOffset(position);
			}
		}
		// Bit 0: fire considered, bit 1: storms considered
		int flags = (fireAffects ? 1 : 0) | (stormsAffect ? 2 : 0);
		// Nearby lookups share one result: positions are grouped into horizontal cells of the
		// configured size and 16-block vertical bands. Sharing also requires the same flags,
		// advance and context.
		int cellSize = net.calvolor.pmweatheroptimizations.config.ServerConfig.ATMOSPHERE_CACHE_CELL_SIZE.get();
		ThermodynamicWorker.CellKey key = new ThermodynamicWorker.CellKey(
				contextId(serverLevel, weatherHandler),
				TickCache.cell(position.x, cellSize),
				TickCache.cell(position.z, cellSize),
				TickCache.cell(position.y, 16),
				flags,
				advance);

		// The engine's scale fields are copied now, so the worker uses the values current at
		// capture time.
		return new Captured(key, new AtmosphereSnapshot(
				position.x,
				position.y,
				position.z,
				biomeTemperature,
				humidity,
				groundBiomeTemperature,
				groundBiomeHumidity,
				groundHeight,
				serverLevel.getSeaLevel(),
				serverLevel.getDayTime(),
				advance,
				seasonTemperatureEffect,
				seasonDewpointEffect,
				seasonHumidityEffect,
				fireHeat,
				fireIntensity,
				stormCooling,
				ThermodynamicEngine.xzScale,
				ThermodynamicEngine.yScale,
				ThermodynamicEngine.timeScale,
				noise::getValue));
	}

	public static void start(int threads) {
		WORKER.start(threads);
	}

	/**
	 * The worker is stopped first, then ids restart at 1 and every cache is emptied, so a later
	 * start begins with no carried-over keys.
	 */
	public static void stop() {
		WORKER.stop();
		CONTEXT_IDS.clear();
		nextContextId = 1;
		ATMOSPHERE_CACHE.clear();
		originalCacheLevel = null;
		originalCacheRadar = null;
		originalCacheGeneration = Long.MIN_VALUE;
		ThermodynamicEngine.cachedPos = null;
	}

	/**
	 * The context check runs even for a null key, so the call still resets cachedPos on a level,
	 * radar or generation change. The stored data points themselves are not cleared here.
	 */
	public static ThermodynamicEngine.AtmosphericDataPoint cachedAtmosphere(TickCache.Key key,
			Level level, RadarBlockEntity radar, long generation) {
		if (originalCacheLevel != level || originalCacheRadar != radar ||
				originalCacheGeneration != generation) {
			ThermodynamicEngine.cachedPos = null;
			originalCacheLevel = level;
			originalCacheRadar = radar;
			originalCacheGeneration = generation;
		}
		return key == null ? null : ATMOSPHERE_CACHE.get(key);
	}

	public static void cacheAtmosphere(TickCache.Key key, ThermodynamicEngine.AtmosphericDataPoint value) {
		ATMOSPHERE_CACHE.put(key, value);
	}

	public static ThermodynamicWorker.Stats status() {
		return WORKER.stats();
	}

	public static void submit(ThermodynamicWorker.CellKey key,
							  long tick,
							  long generation,
							  AtmosphereSnapshot snapshot) {
		WORKER.submit(key, tick, generation, snapshot);
	}

	public static Optional<AtmosphereResult> poll(ThermodynamicWorker.CellKey key,
												  long tick,
												  long generation) {
		return WORKER.poll(key, tick, generation);
	}

	public static void recordFallback() {
		WORKER.recordFallback();
	}

	/**
	 * Ids count up from 1 in the order pairs are first seen and stay fixed until stop.
	 */
	private static int contextId(ServerLevel level, WeatherHandler weatherHandler) {
		return CONTEXT_IDS.computeIfAbsent(level, ignored -> new IdentityHashMap<>())
				.computeIfAbsent(weatherHandler, ignored -> nextContextId++);
	}

	private static LevelChunk loadedChunk(ServerLevel level, BlockPos position) {
		return level.getChunkSource().getChunkNow(
				SectionPos.blockToSectionCoord(position.getX()),
				SectionPos.blockToSectionCoord(position.getZ()));
	}

	private static Holder<Biome> loadedBiome(ServerLevel level, BlockPos position) {
		LevelChunk chunk = loadedChunk(level, position);
		return chunk == null ? null : chunk.getNoiseBiome(
				QuartPos.fromBlock(position.getX()),
				QuartPos.fromBlock(position.getY()),
				QuartPos.fromBlock(position.getZ()));
	}

	/**
	 * Tries a loaded chunk first, then the centre biome when the fallback policy allows it.
	 * Otherwise it queries the generator's biome source with the level's noise sampler, which
	 * reads no chunk.
	 */
	private static Holder<Biome> biomeWithoutLoading(ServerLevel level,
			BlockPos position,
			Holder<Biome> centerBiome) {
		Holder<Biome> loaded = loadedBiome(level, position);
		if (loaded != null) {
			return loaded;
		}
		if (BiomeFallbackPolicy.useCenterBiome(
				net.calvolor.pmweatheroptimizations.config.ServerConfig.CENTER_BIOME_FALLBACK_ENABLED.get(),
				PrecipitationGate.isActive(),
				false,
				centerBiome != null)) {
			return centerBiome;
		}

		// Ask the biome source directly so no chunk gets loaded
		return level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
				QuartPos.fromBlock(position.getX()),
				QuartPos.fromBlock(position.getY()),
				QuartPos.fromBlock(position.getZ()),
				level.getChunkSource().randomState().sampler());
	}

	/**
	 * Blends toward ground humidity by up to 15%, reached at y = 2400. It halves the part above
	 * 0.4 and then takes the 0.3 power: 0.8 becomes 0.6, then about 0.858.
	 */
	private static float transformedHumidity(float humidity, float groundBiomeHumidity, double y) {
		humidity = Mth.lerp(Math.clamp((float) y / 16_000, 0, 0.15f),
				humidity, groundBiomeHumidity);
		if (humidity > 0.4f) {
			humidity -= 0.4f;
			humidity /= 2;
			humidity += 0.4f;
		}
		return (float) Math.pow(humidity, 0.3f);
	}
}
