/*
 * Makes ServerLevel report a rain level of 0 while OptimizationState is enabled and otherwise
 * returns the inherited value. Extending Level lets the override call super, and the constructor
 * only forwards to Level's.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;
import net.calvolor.pmweatheroptimizations.OptimizationState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ServerLevel.class, priority = 900)
abstract class ServerLevelRainMixin extends Level {
   protected ServerLevelRainMixin(
         WritableLevelData levelData,
         ResourceKey<Level> dimension,
         RegistryAccess registryAccess,
         Holder<DimensionType> dimensionType,
         Supplier<ProfilerFiller> profiler,
         boolean isClientSide,
         boolean isDebug,
         long biomeZoomSeed,
         int maxChainedNeighborUpdates) {
      super(levelData, dimension, registryAccess, dimensionType, profiler,
            isClientSide, isDebug, biomeZoomSeed, maxChainedNeighborUpdates);
   }

   @Override
   public float getRainLevel(float delta) {
      // The flag is read on every call, so a change takes effect on the next query.
      return OptimizationState.isEnabled() ? 0.0F : super.getRainLevel(delta);
   }
}
