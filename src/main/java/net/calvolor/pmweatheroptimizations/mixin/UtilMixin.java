/*
 * Replaces the wind-exposure check with a version that casts up to five block-collision rays from
 * just above the position and reports exposure as soon as one reaches its end unobstructed.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.util.Util;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Util.class, remap = false)
abstract class UtilMixin {

	/**
	 * The first ray rises 127.45 blocks straight up from 0.55 above the position. The other four
	 * start one block out on ±x or ±z and end 64 blocks out and 130 up, so the result is false
	 * only when all five rays hit a block.
	 */
	@Inject(method = "canWindAffect", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
	private static void pmweatheroptimizations$shortCircuitWindExposure(Vec3 position, Level level,
			CallbackInfoReturnable<Boolean> callback) {
		// When optimizations or the short-circuit switch are off, the original canWindAffect runs.
		if (!OptimizationState.isEnabled() || !ServerConfig.WIND_EXPOSURE_SHORT_CIRCUIT_ENABLED.get()) {
			return;
		}

		// Stops at the first ray that reaches open sky instead of casting every ray.
		callback.setReturnValue(
				pmweatheroptimizations$miss(level, position.add(0.0D, 0.55D, 0.0D),
						position.add(0.0D, 128.0D, 0.0D))
				|| pmweatheroptimizations$miss(level, position.add(1.0D, 0.55D, 0.0D),
						position.add(64.0D, 130.0D, 0.0D))
				|| pmweatheroptimizations$miss(level, position.add(-1.0D, 0.55D, 0.0D),
						position.add(-64.0D, 130.0D, 0.0D))
				|| pmweatheroptimizations$miss(level, position.add(0.0D, 0.55D, 1.0D),
						position.add(0.0D, 130.0D, 64.0D))
				|| pmweatheroptimizations$miss(level, position.add(0.0D, 0.55D, -1.0D),
						position.add(0.0D, 130.0D, -64.0D))
		);
	}

	/**
	 * This clips between two points against block collision shapes, ignores fluids and uses an
	 * empty collision context. MISS means nothing solid lay on the segment.
	 */
	@Unique
	private static boolean pmweatheroptimizations$miss(Level level, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
	}
}
