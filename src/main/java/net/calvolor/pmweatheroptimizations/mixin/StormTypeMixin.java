/*
 * Memoizes StormType.getId while OptimizationState is enabled: the first call builds namespace, a
 * colon and id, and later calls return that same String without concatenating again. When the flag
 * is off, the original method runs.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.weather.storms.StormType;

import net.calvolor.pmweatheroptimizations.OptimizationState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StormType.class, remap = false)
abstract class StormTypeMixin {
   @Shadow @Final private String namespace;
   @Shadow @Final private String id;
   /**
    * Built lazily and never cleared; since namespace and id are shadowed as final, the cached
    * value stays consistent with them.
    */
   @Unique private String pmweatheroptimizations$cachedId;

   @Inject(method = "getId", at = @At("HEAD"), cancellable = true)
   private void pmweatheroptimizations$reuseId(CallbackInfoReturnable<String> cir) {
      if (!OptimizationState.isEnabled()) {
         return;
      }
      // Example: namespace "a" and id "b" give "a:b", built once and reused.
      if (pmweatheroptimizations$cachedId == null) {
         pmweatheroptimizations$cachedId = namespace + ":" + id;
      }
      cir.setReturnValue(pmweatheroptimizations$cachedId);
   }
}
