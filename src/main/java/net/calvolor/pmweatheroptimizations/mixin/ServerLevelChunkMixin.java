/*
 * Stands in for PMWeather's per-chunk surface work at the end of ServerLevel.tickChunk. While
 * OptimizationState is enabled, the plugin's guardChunkScanCall skips PMWeather's editTickChunk
 * handler, and this injection does sampled work under the same flag. BudgetPolicy decides how many
 * random columns to sample, optionally phased by chunk position and game time. Each sample scans
 * down from the surface and applies heat, fire ticks, log checks and extinguishing through
 * PMWeather's block logic.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.block.interfaces.BurningBlockInterface;
import dev.protomanly.pmweather.data.ReinforcementManager;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.util.Util;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.calvolor.pmweatheroptimizations.BudgetPolicy;
import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLevel.class, priority = 900)
abstract class ServerLevelChunkMixin {
   /**
    * require = 1 fails loading if the TAIL of tickChunk cannot be injected.
    */
   @Inject(method = "tickChunk", at = @At("TAIL"), require = 1)
   private void pmweatheroptimizations$replaceChunkScan(
         LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
      if (!OptimizationState.isEnabled()) {
         return;
      }
      ChunkPos chunkPos = chunk.getPos();
      // Phased mode also feeds chunk x, z and game time into BudgetPolicy, so the count can vary
      // by chunk and tick. Otherwise only randomTickSpeed and the configured cap decide it.
      int samples = ServerConfig.SURFACE_PHASES_ENABLED.get()
            ? BudgetPolicy.phasedSurfaceLimit(
               randomTickSpeed,
               ServerConfig.SURFACE_SAMPLES_PER_CHUNK.get(),
               chunkPos.x,
               chunkPos.z,
               ((ServerLevel) (Object) this).getGameTime())
            : BudgetPolicy.surfaceLimit(
               randomTickSpeed,
               ServerConfig.SURFACE_SAMPLES_PER_CHUNK.get());
      // Zero or negative counts skip sampling.
      if (samples > 0) {
         pmweatheroptimizations$sampleSurface(chunk, samples);
      }
   }

   private void pmweatheroptimizations$sampleSurface(LevelChunk chunk, int samples) {
      ServerLevel level = (ServerLevel) (Object) this;
      // Heat effects need PMWeather's wildfire setting and a manager for this dimension; otherwise
      // temperature stays 0 and the thermal branch never runs.
      boolean thermalEnabled = dev.protomanly.pmweather.config.ServerConfig.doWildfires
            && GameBusEvents.MANAGERS.get(level.dimension()) != null;
      float temperature = 0;
      if (thermalEnabled) {
         // The temperature is computed once per call at the centre of the chunk's middle column at
         // height 256, and every sample shares it.
         Tuple<Float, Float> fireData = ThermodynamicEngine.getFireTemperature(
               level,
               chunk,
               chunk.getPos().getMiddleBlockPosition(256).getCenter(),
               0);
         temperature = fireData.getA();
      }

      ChunkPos chunkPos = chunk.getPos();
      ReinforcementManager reinforcementManager =
            GameBusEvents.REINFORCEMENTMANAGERS.get(level.dimension());
      // Relies on this level implementing BurningBlockInterface; the cast throws
      // ClassCastException if it does not.
      BurningBlockInterface weatherLogic = (BurningBlockInterface) this;
      Block fireBlock = ModBlocks.FIRE.get();
      for (int attempt = 0; attempt < samples; attempt++) {
         int localX = level.random.nextInt(16);
         int localZ = level.random.nextInt(16);
         int x = chunkPos.getMinBlockX() + localX;
         int z = chunkPos.getMinBlockZ() + localZ;
         int surfaceY = chunk.getHeight(
               Heightmap.Types.WORLD_SURFACE,
               localX,
               localZ);
         // A column whose surface lies below the build floor has nothing to scan.
         if (surfaceY < level.getMinBuildHeight()) {
            continue;
         }

         BlockPos surfacePos = new BlockPos(x, surfaceY, z);
         // Scan up to 16 blocks down from the sampled surface position.
         for (int depth = 0; depth < 16
               && surfaceY - depth >= level.getMinBuildHeight(); depth++) {
            // The loop also stops at the build floor: with surfaceY three above it, depths 0 to 3
            // are scanned, which is four blocks.
            BlockPos pos = surfacePos.below(depth);
            BlockState state = chunk.getBlockState(pos);
            if (thermalEnabled && temperature >= 100) {
               // A block that undergoes thermal shock is destroyed without drops, and the other
               // checks are skipped for that position.
               if (weatherLogic.doThermalShock(state)) {
                  level.destroyBlock(pos, false);
                  continue;
               }
               // nextInt(chance) == 1 gives 1 in 2 above 500 and 1 in 6 above 300; at 250,
               // scorching never happens because the temperature > 300 test fails.
               int chance = temperature > 500 ? 2 : 6;
               if (temperature > 300 && level.random.nextInt(chance) == 1) {
                  weatherLogic.doScorching(state, pos, level);
                  weatherLogic.spread(null, null, state, pos, level);
               }
            }

            boolean isFire = state.is(fireBlock);
            if (isFire && state.isRandomlyTicking()) {
               state.randomTick(level, pos, level.random);
            }
            // Roughly one log in 400 gets checkLogs; a null reinforcement manager treats every log
            // as not player-placed.
            if (level.random.nextInt(400) == 0
                  && state.is(BlockTags.LOGS)
                  && (reinforcementManager == null
                        || !reinforcementManager.isPlayerPlaced(pos))) {
               Util.checkLogs(state, level, pos);
            }
            // Fire blocks are excluded here; they already got their random tick above.
            if (!isFire && state.getBlock() instanceof BurningBlockInterface burningBlock) {
               burningBlock.doExtinguishLogic(state, level, pos, level.random);
            }
         }
      }
   }
}
