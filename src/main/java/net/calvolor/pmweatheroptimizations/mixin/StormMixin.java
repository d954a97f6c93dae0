package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.weather.Storm;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.DamageWindContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Storm.class, remap = false)
abstract class StormMixin {
   /**
    * The damage pass samples the wind at the centre of the top block it has just found with the
    * MOTION_BLOCKING heightmap, so DamageWindContext can answer the wind's own surface lookup.
    */
   @Redirect(
         method = "doDamage",
         at = @At(value = "INVOKE",
               target = "Ldev/protomanly/pmweather/weather/WindEngine;"
                     + "getWind(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;ZZZZ)"
                     + "Lnet/minecraft/world/phys/Vec3;"),
         require = 1,
         allow = 1)
   private Vec3 pmweatheroptimizations$reuseDamageSurfaceHeight(
         Vec3 position,
         Level level,
         boolean ignoreStorms,
         boolean ignoreTornadoes,
         boolean windCheck,
         boolean windAnyway) {
      return DamageWindContext.getWind(position, level, ignoreStorms, ignoreTornadoes, windCheck, windAnyway);
   }
}
