/*
 * Routes the single ThermodynamicEngine.FBM call in Squall.getTemperatureOffset through
 * PrecipitationColumnContext.fbm, passing position, octaves, lacunarity, gain and amplitude
 * unchanged. Whatever that method returns replaces the FBM result.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.weather.storms.Squall;

import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.PrecipitationColumnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Squall.class, remap = false)
abstract class SquallMixin {
   /**
    * require = 1 with allow = 1 demands exactly one matching call, so zero or two fail at load.
    */
   @Redirect(
         method = "getTemperatureOffset(Lnet/minecraft/world/phys/Vec3;)F",
         at = @At(value = "INVOKE",
               target = "Ldev/protomanly/pmweather/weather/ThermodynamicEngine;"
                     + "FBM(Lnet/minecraft/world/phys/Vec3;IFFF)F"),
         require = 1,
         allow = 1)
   private float pmweatheroptimizations$reuseTemperatureFbm(
         Vec3 position,
         int octaves,
         float lacunarity,
         float gain,
         float amplitude) {
      return PrecipitationColumnContext.fbm(
            position, octaves, lacunarity, gain, amplitude);
   }
}
