/*
 * Cuts Cyclone.getRawWind short. While the optimizations are enabled and CycloneBounds.outside
 * finds the queried x/z beyond maxWidth of the storm's centre, it returns zero wind before the
 * original body runs. Otherwise the original computes the wind as usual.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.storms.Cyclone;

import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.CycloneBounds;
import net.calvolor.pmweatheroptimizations.OptimizationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Cyclone.class, remap = false)
abstract class CycloneMixin {
   /**
    * Beyond maxWidth the original gives no wind, but only after a square root; comparing squares
    * answers first.
    */
   @Inject(method = "getRawWind", at = @At("HEAD"), cancellable = true)
   private void pmweatheroptimizations$skipOutside(Vec3 pos, CallbackInfoReturnable<Vec3> callback) {
      // At run time this is the Cyclone; the cast through Object lets the compiler accept a cast
      // to Storm, whose position and maxWidth are read.
      Storm storm = (Storm) (Object) this;
      if (OptimizationState.isEnabled()
            && CycloneBounds.outside(storm.position.x, storm.position.z, pos.x, pos.z, storm.maxWidth)) {
         // Setting a return value on the cancellable callback ends getRawWind here.
         callback.setReturnValue(Vec3.ZERO);
      }
   }
}
