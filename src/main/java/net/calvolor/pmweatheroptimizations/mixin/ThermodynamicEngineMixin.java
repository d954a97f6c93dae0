/*
 * Speeds up the weather engine's sampling by hooking its precipitation and point-sampling methods
 * with Mixin. A call to getPrecipitationType opens a per-column context when it starts and ends it
 * when it returns. While the context is open, the redirected noise, height, chunk, season and
 * fire-data lookups inside samplePoint read from it and fill it instead of repeating the work.
 * samplePoint is also wrapped by two HEAD/RETURN pairs: one reuses whole precipitation samples
 * through PrecipitationSampleCache, and the other reuses or offloads atmosphere results keyed by a
 * coarse spatial cell and a tick epoch. Server biome lookups prefer loaded chunks and otherwise
 * ask the biome source.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.seasons.SeasonHandler;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.BiomeFallbackPolicy;
import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.PrecipitationColumnContext;
import net.calvolor.pmweatheroptimizations.PrecipitationGate;
import net.calvolor.pmweatheroptimizations.PrecipitationSampleCache;
import net.calvolor.pmweatheroptimizations.TickCache;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;
import net.calvolor.pmweatheroptimizations.thermodynamics.AtmosphereResult;
import net.calvolor.pmweatheroptimizations.thermodynamics.ThermodynamicSnapshots;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ThermodynamicEngine.class, remap = false)
abstract class ThermodynamicEngineMixin {

	/**
	 * With require = 1 and allow = 1, the mixin fails to apply unless exactly one injection point
	 * matches, so a changed target signature is caught at load time instead of being silently
	 * skipped.
	 */
	@Inject(method = "getPrecipitationType(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;II)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$Precipitation;",
			at = @At("HEAD"), require = 1, allow = 1)
	private static void pmweatheroptimizations$beginPrecipitationColumn(WeatherHandler weatherHandler, Vec3 position, Level level, int advance, int delta, CallbackInfoReturnable<ThermodynamicEngine.Precipitation> callback) {
		// The column is opened only when all four checks pass. If any check fails, the context is
		// ended rather than begun, which keeps the redirected lookups from working inside a column
		// while reuse is off.
		if (PrecipitationGate.isActive() && OptimizationState.isEnabled()
				&& level instanceof ServerLevel
				&& ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.get()) {
			PrecipitationColumnContext.begin();
		} else {
			PrecipitationColumnContext.end();
		}
	}

	@Inject(method = "getPrecipitationType(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;II)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$Precipitation;",
			at = @At("RETURN"), require = 1, allow = 1)
	private static void pmweatheroptimizations$endPrecipitationColumn(WeatherHandler weatherHandler, Vec3 position, Level level, int advance, int delta, CallbackInfoReturnable<ThermodynamicEngine.Precipitation> callback) {
		// This runs at each normal return of getPrecipitationType, so one column spans one call. A
		// call that leaves by an exception does not reach this hook.
		PrecipitationColumnContext.end();
	}

	/**
	 * require = 8 and allow = 8 demand exactly eight FBM call sites in samplePoint. Each one is
	 * handed to the column context with its arguments unchanged.
	 */
	@Redirect(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At(value = "INVOKE", target = "Ldev/protomanly/pmweather/weather/ThermodynamicEngine;FBM(Lnet/minecraft/world/phys/Vec3;IFFF)F"),
			require = 8, allow = 8)
	private static float pmweatheroptimizations$reuseColumnFbm(Vec3 position, int octaves, float lacunarity, float gain, float amplitude) {
		return PrecipitationColumnContext.fbm(position, octaves, lacunarity, gain, amplitude);
	}

	@Redirect(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"),
			require = 1, allow = 1)
	private static int pmweatheroptimizations$reuseColumnHeight(Level level, Heightmap.Types type, int x, int z) {
		// The context answers null for a height it has not stored. A miss falls through to the
		// real heightmap query, and the result is saved under the same level, type and coordinates
		// for later samples in the column.
		Integer cached = PrecipitationColumnContext.getHeight(level, type, x, z);
		if (cached != null) {
			return cached;
		}

		int result = level.getHeight(type, x, z);
		PrecipitationColumnContext.putHeight(level, type, x, z, result);
		return result;
	}

	@Redirect(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getChunk(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/chunk/ChunkAccess;"),
			require = 1, allow = 1)
	private static ChunkAccess pmweatheroptimizations$reuseColumnChunk(Level level, BlockPos position) {
		// This follows the same lookup-then-store pattern as the height redirect, keyed on level
		// and block position. A chunk fetched once is handed back to later samples in the column.
		ChunkAccess cached = PrecipitationColumnContext.getChunk(level, position);
		if (cached != null) {
			return cached;
		}

		ChunkAccess result = level.getChunk(position);
		PrecipitationColumnContext.putChunk(level, position, result);
		return result;
	}

	@Redirect(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At(value = "INVOKE", target = "Ldev/protomanly/pmweather/seasons/SeasonHandler;getSeasonEffectSine(Lnet/minecraft/world/level/Level;F)F"),
			require = 3, allow = 3)
	private static float pmweatheroptimizations$reuseColumnSeason(Level level, float altitude) {
		// The season effect is cached per level and altitude. It is shared by three call sites in
		// samplePoint, so equal altitudes within one column reach SeasonHandler once.
		Float cached = PrecipitationColumnContext.getSeason(level, altitude);
		if (cached != null) {
			return cached;
		}

		float result = SeasonHandler.getSeasonEffectSine(level, altitude);
		PrecipitationColumnContext.putSeason(level, altitude, result);
		return result;
	}

	@Redirect(method = "getFireTemperature",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getData(Ljava/util/function/Supplier;)Ljava/lang/Object;"),
			require = 1, allow = 1)
	private static Object pmweatheroptimizations$reuseColumnFireData(ChunkAccess chunk, Supplier attachment) {
		// The key is the chunk together with the attachment supplier. Because null marks a miss,
		// an attachment whose value is null is fetched again on every call rather than reused.
		Object cached = PrecipitationColumnContext.getFireData(chunk, attachment);
		if (cached != null) {
			return cached;
		}

		Object result = chunk.getData(attachment);
		PrecipitationColumnContext.putFireData(chunk, attachment, result);
		return result;
	}

	@Inject(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At("HEAD"), cancellable = true)
	private static void pmweatheroptimizations$readPrecipitationSample(WeatherHandler weatherHandler, Vec3 position, Level level, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect, CallbackInfoReturnable<ThermodynamicEngine.AtmosphericDataPoint> callback) {
		// When reuse is off, any pending server sample state is cleared and samplePoint runs
		// normally.
		if (!OptimizationState.isEnabled() || !PrecipitationGate.isActive()
				|| !(level instanceof ServerLevel)
				|| !ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.get()) {
			PrecipitationSampleCache.clearServerSample();
			return;
		}

		// Remember the caller's ground height so the RETURN hook can key the stored sample the same way.
		PrecipitationSampleCache.captureServerGroundHeight(groundHeight);

		ThermodynamicEngine.AtmosphericDataPoint cached = PrecipitationSampleCache.serverGet(
				weatherHandler,
				position,
				level,
				radar,
				advance,
				groundHeight,
				fireAffects,
				stormsAffect
		);

		// On a hit, the pending state is cleared before cancelling, because the method then
		// returns the cached sample without running its body.
		if (cached != null) {
			PrecipitationSampleCache.clearServerSample();
			callback.setReturnValue(cached);
		}
	}

	@Inject(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At("RETURN"))
	private static void pmweatheroptimizations$writePrecipitationSample(WeatherHandler weatherHandler, Vec3 position, Level level, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect, CallbackInfoReturnable<ThermodynamicEngine.AtmosphericDataPoint> callback) {
		// This value is taken before the checks, so the ground height recorded at HEAD is passed
		// together with this call's own groundHeight and becomes part of the stored sample's key.
		Integer sharedGroundHeight = PrecipitationSampleCache.serverGroundHeight(groundHeight);

		try {
			// The HEAD conditions are checked again at return, and a null result is never stored.
			if (!OptimizationState.isEnabled() || !PrecipitationGate.isActive()
					|| !(level instanceof ServerLevel)
					|| !ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.get()
					|| callback.getReturnValue() == null) {
				return;
			}

			PrecipitationSampleCache.serverPut(
					weatherHandler,
					position,
					level,
					radar,
					advance,
					sharedGroundHeight,
					fireAffects,
					stormsAffect,
					callback.getReturnValue()
			);
		} finally {
			// The finally block clears the pending sample on every exit from this hook, including
			// the early return. This stops the captured ground height from carrying over into the
			// next samplePoint call.
			PrecipitationSampleCache.clearServerSample();
		}
	}

	/**
	 * Along with the getBiome call's own level and position, this redirect captures all of
	 * samplePoint's arguments so it can see the sample centre and whether a radar made the
	 * request.
	 */
	@Redirect(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),
			require = 1, allow = 1)
	private static Holder<Biome> pmweatheroptimizations$getBiomeWithoutLoading(Level level, BlockPos position, WeatherHandler weatherHandler, Vec3 center, Level sampleLevel, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect) {
		if (!OptimizationState.isEnabled()) {
			return level.getBiome(position);
		}

		// On a server, the order is: the biome at the position if a loaded one is available, then
		// the centre's loaded biome if the fallback policy allows it, and last the generator's
		// noise biome. The last step converts block coordinates to 4-block quart coordinates, so x
		// = 37 becomes 9.
		if (level instanceof ServerLevel serverLevel) {
			Holder<Biome> loadedBiome = pmweatheroptimizations$getLoadedBiome(serverLevel, position);
			if (loadedBiome != null) {
				return loadedBiome;
			}

			// BlockPos.containing floors each coordinate, so a centre of (10.7, 64.2, -3.5)
			// becomes block (10, 64, -4).
			BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
			Holder<Biome> centerLoadedBiome = pmweatheroptimizations$getLoadedBiome(serverLevel, centerPos);
			// The policy decides from four flags: the config switch, whether the precipitation
			// gate is active, whether a radar asked, and whether a loaded centre biome was found.
			// When it declines, the code falls through to the noise biome.
			if (BiomeFallbackPolicy.useCenterBiome(
					ServerConfig.CENTER_BIOME_FALLBACK_ENABLED.get(),
					PrecipitationGate.isActive(),
					radar != null,
					centerLoadedBiome != null
			)) {
				return centerLoadedBiome;
			}

			// Ask the biome source directly so an unloaded chunk is never loaded just for its biome.
			return serverLevel.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
					QuartPos.fromBlock(position.getX()),
					QuartPos.fromBlock(position.getY()),
					QuartPos.fromBlock(position.getZ()),
					serverLevel.getChunkSource().randomState().sampler()
			);
		}

		// Non-server levels keep the original getBiome call.
		return level.getBiome(position);
	}

	/**
	 * This wraps the column context's loaded-biome lookup. Callers treat a null result as having
	 * no usable loaded biome for that position.
	 */
	@Unique
	private static Holder<Biome> pmweatheroptimizations$getLoadedBiome(ServerLevel level, BlockPos position) {
		return PrecipitationColumnContext.getLoadedBiome(level, position);
	}

	@Inject(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At("HEAD"), cancellable = true)
	private static void pmweatheroptimizations$readAtmosphereCache(WeatherHandler weatherHandler, Vec3 position, Level level, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect, CallbackInfoReturnable<ThermodynamicEngine.AtmosphericDataPoint> callback) {
		// Temperature-only levels and a disabled thermodynamic switch leave samplePoint to compute
		// its result as usual.
		if (PrecipitationGate.useTemperatureOnly(level)) {
			return;
		}

		if (!OptimizationState.isThermodynamicEnabled()) {
			return;
		}

		// The generation is read once and passed to the cache lookup, submit and poll, so all
		// three use the same value within this call.
		long generation = OptimizationState.generation();
		TickCache.Key key = pmweatheroptimizations$key(weatherHandler, position, level, radar, advance, groundHeight, fireAffects, stormsAffect);
		ThermodynamicEngine.AtmosphericDataPoint cached = ThermodynamicSnapshots.cachedAtmosphere(key, level, radar, generation);
		// A null key comes from a radar, an explicit ground height, a non-server level or disabled
		// thermodynamics, and in that case the method runs normally.
		if (key == null) {
			return;
		}
		if (cached != null) {
			callback.setReturnValue(cached);
			return;
		}

		// Offloading to the worker pool requires the multithread switch, and it only handles
		// samples that have neither a radar nor a ground height.
		if (!OptimizationState.isMultithreadEnabled() || radar != null || groundHeight != null) {
			return;
		}

		ThermodynamicSnapshots.Captured captured = ThermodynamicSnapshots.capture(weatherHandler, position, level, radar, advance, groundHeight, fireAffects, stormsAffect);
		// If capture returns null, or the level is not a server level, the normal computation
		// runs.
		if (captured == null || !(level instanceof ServerLevel serverLevel)) {
			return;
		}

		// Hand the snapshot to the worker pool; if no result is ready yet, the original computation runs.
		long tick = serverLevel.getServer().getTickCount();
		ThermodynamicSnapshots.submit(captured.key(), tick, generation, captured.snapshot());
		Optional<AtmosphereResult> result = ThermodynamicSnapshots.poll(captured.key(), tick, generation);
		if (result.isPresent()) {
			AtmosphereResult value = result.orElseThrow();
			// The worker's four values are wrapped in a new data point, which is returned in place
			// of running samplePoint.
			callback.setReturnValue(new ThermodynamicEngine.AtmosphericDataPoint(value.temperature(), value.dewpoint(), value.pressure(), value.virtualTemperature()));
			return;
		}
		// This counts a call where the pool had no ready result, so samplePoint computes the value
		// itself.
		ThermodynamicSnapshots.recordFallback();
	}

	@Inject(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
			at = @At("RETURN"))
	private static void pmweatheroptimizations$writeAtmosphereCache(WeatherHandler weatherHandler, Vec3 position, Level level, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect, CallbackInfoReturnable<ThermodynamicEngine.AtmosphericDataPoint> callback) {
		// These guards mirror the read hook, so results are written only under conditions where
		// the read hook would look them up.
		if (PrecipitationGate.useTemperatureOnly(level)) {
			return;
		}

		if (!OptimizationState.isThermodynamicEnabled()) {
			return;
		}

		TickCache.Key key = pmweatheroptimizations$key(weatherHandler, position, level, radar, advance, groundHeight, fireAffects, stormsAffect);
		// Each non-null data point is stored under the same key the read hook builds, so a later
		// call that maps to that key can reuse it.
		if (key != null && callback.getReturnValue() != null) {
			ThermodynamicSnapshots.cacheAtmosphere(key, callback.getReturnValue());
		}
	}

	@Unique
	private static TickCache.Key pmweatheroptimizations$key(WeatherHandler weatherHandler, Vec3 position, Level level, RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect) {
		// The key is null, meaning the sample is not cacheable, when thermodynamics is disabled,
		// the level is not a server level, a radar is involved, or the caller supplied a ground
		// height.
		if (!OptimizationState.isThermodynamicEnabled() || !(level instanceof ServerLevel serverLevel) || radar != null || groundHeight != null) {
			return null;
		}

		int cellSize = ServerConfig.ATMOSPHERE_CACHE_CELL_SIZE.get();
		// The two booleans are packed into bits: fire only gives 1, storms only gives 2, and both
		// give 3.
		int flags = (fireAffects ? 1 : 0) | (stormsAffect ? 2 : 0);
		// x and z are grouped by the configured cell size, y is grouped by 16, and the epoch comes
		// from the server tick count. Samples that land in the same cells, epoch, flags and
		// advance therefore share one entry.
		return new TickCache.Key(level, weatherHandler, OptimizationState.epoch(serverLevel.getServer().getTickCount()), TickCache.cell(position.x, cellSize), TickCache.cell(position.z, cellSize), TickCache.cell(position.y, 16), flags, advance);
	}
}
