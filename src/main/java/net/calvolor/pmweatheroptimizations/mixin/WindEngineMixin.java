/*
 * Caches per-chunk fire intensity for the wind engine so that reads within the same second reuse
 * one value. It also routes getWind's surface-height lookup through a shared damage-wind context.
 * The cache is a single static instance used for every level, with the level passed on each get
 * and put, and it is rebuilt whenever its configured maximum size changes.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.WindEngine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.calvolor.pmweatheroptimizations.DamageWindContext;
import net.calvolor.pmweatheroptimizations.FireIntensityCache;
import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WindEngine.class, remap = false)
abstract class WindEngineMixin {

	/**
	 * This one instance is shared by every level, so the level is passed with each lookup and
	 * store.
	 */
	@Unique
	private static FireIntensityCache pmweatheroptimizations$fireCache;

	/**
	 * Holds the size the current cache was built with, compared on each call to detect a changed
	 * config value.
	 */
	@Unique
	private static int pmweatheroptimizations$fireCacheLimit;

	@Inject(method = "getFireIntensity", at = @At("HEAD"), cancellable = true, require = 1)
	private static void pmweatheroptimizations$getFireIntensity(Level level, ChunkPos chunkPos, CallbackInfoReturnable<Float> callback) {
		// Non-server levels, disabled optimizations or a disabled cache fall through to the
		// original method.
		if (!(level instanceof ServerLevel serverLevel)
				|| !OptimizationState.isEnabled() || !ServerConfig.FIRE_INTENSITY_CACHE_ENABLED.get()) {
			return;
		}

		// Rebuild the cache whenever the configured size changes.
		int maximumSize = ServerConfig.FIRE_INTENSITY_CACHE_MAXIMUM_SIZE.get();
		if (pmweatheroptimizations$fireCache == null || pmweatheroptimizations$fireCacheLimit != maximumSize) {
			pmweatheroptimizations$fireCache = new FireIntensityCache(maximumSize);
			pmweatheroptimizations$fireCacheLimit = maximumSize;
		}

		// Server ticks are divided by 20 and floored, so ticks 40 to 59 all give 2 and one epoch
		// lasts a second at 20 ticks per second. The chunk position packed into a long serves as
		// the key.
		long epoch = OptimizationState.epoch(Math.floorDiv(GameBusEvents.ServerTicks, 20L));
		long key = chunkPos.toLong();
		float cached = pmweatheroptimizations$fireCache.get(level, epoch, key);
		// The cache signals a miss with NaN, so NaN can never be returned as a stored hit.
		if (!Float.isNaN(cached)) {
			callback.setReturnValue(cached);
			return;
		}

		// Unloaded chunks count as having no fire rather than being loaded.
		LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
		// The zero is returned without being stored, so once the chunk is loaded the next call
		// reads its real intensity.
		if (chunk == null) {
			callback.setReturnValue(0.0F);
			return;
		}

		float value = chunk.getData(DataAttachments.STABLE_FIRE_INTENSITY);
		pmweatheroptimizations$fireCache.put(level, epoch, key, value);
		callback.setReturnValue(value);
	}

	@Redirect(method = "getWind(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;ZZZZZ)Lnet/minecraft/world/phys/Vec3;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"),
			require = 1)
	private static BlockPos pmweatheroptimizations$reuseDamageSurfaceHeight(Level level, Heightmap.Types type, BlockPos position) {
		// Every heightmap lookup in getWind goes to DamageWindContext with the same level, type
		// and position the original call had.
		return DamageWindContext.heightmapPos(level, type, position);
	}
}
