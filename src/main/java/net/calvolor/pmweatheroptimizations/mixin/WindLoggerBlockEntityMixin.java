/*
 * Throttles the server-side work of a wind logger block entity by hooking its wind sampling, its
 * tick and its anemometer search. Each hook only acts when the optimization is on, the level is a
 * server level and the logger's channel is not 0. Otherwise it behaves as if the hook were absent.
 * Sampling and the tick's first game-time read both ask `refreshDue`. The anemometer search sees
 * game time shifted by an offset from `CompatibilityPolicy`. Both decisions are keyed by
 * `phaseKey`, which is built from the shadowed position fields and the channel.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.calvolor.pmweatheroptimizations.CompatibilityPolicy;
import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.elton.windmeter.block.entity.WindLoggerBlockEntity", remap = false)
abstract class WindLoggerBlockEntityMixin {

    @Shadow int xPos;

    @Shadow int yPos;

    @Shadow int zPos;

    @Shadow
    public int channel;

    @Inject(
            method = "getWindSpeed(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void pmweatheroptimizations$boundServerSampling(Level level, BlockPos loggerPos, CallbackInfo ci) {
        // Passing through here leaves `getWindSpeed` to run unmodified.
        if (!OptimizationState.isEnabled() || level.isClientSide || this.channel == 0) {
            return;
        }

        // Cancelling at HEAD skips the whole sample, so a logger whose refresh is not due keeps
        // its previous reading for this tick.
        if (!pmweatheroptimizations$refreshDue(level)) {
            ci.cancel();
        }
    }

    // Replaces the first game-time read in tick with 0 or 1 depending on whether this logger's refresh is due.
    @Redirect(
            method = "tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getGameTime()J",
                    ordinal = 0
            ),
            require = 1,
            allow = 1
    )
    private long pmweatheroptimizations$staggerGraphRefresh(Level level) {
        if (!OptimizationState.isEnabled() || level.isClientSide || this.channel == 0) {
            return level.getGameTime();
        }

        // `refreshDue` reads the real game time itself, so the redirected `Level` value is only an
        // input to that decision and is otherwise ignored.
        return pmweatheroptimizations$refreshDue(level) ? 0L : 1L;
    }

    @Redirect(
            method = "randomSearchForAnemometers()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getGameTime()J"
            ),
            require = 2,
            allow = 2
    )
    private long pmweatheroptimizations$staggerChannelRefresh(Level level) {
        // The real time is read first, so the pass-through path returns it untouched.
        long tick = level.getGameTime();

        if (!OptimizationState.isEnabled() || level.isClientSide || this.channel == 0) {
            return tick;
        }

        // Both game-time reads in the search are shifted; `require` and `allow` of 2 make the
        // injection fail if that count changes.
        return tick + CompatibilityPolicy.windLoggerTimeOffset(pmweatheroptimizations$phaseKey(), 40);
    }

    @Unique
    private boolean pmweatheroptimizations$refreshDue(Level level) {
        return CompatibilityPolicy.windLoggerRefreshDue(
                level,
                this,
                level.getGameTime(),
                pmweatheroptimizations$phaseKey(),
                ServerConfig.WIND_LOGGER_REFRESHES_PER_LEVEL_TICK.get()
        );
    }

    @Unique
    private int pmweatheroptimizations$phaseKey() {
        // This is a 31-multiplier hash of x, y, z and channel, with int overflow wrapping
        // silently; for example, position (1, 2, 3) on channel 4 gives 1 → 33 → 1026 → 31810, so
        // loggers at the same spot on different channels get different keys.
        int result = this.xPos;
        result = 31 * result + this.yPos;
        result = 31 * result + this.zPos;
        return 31 * result + this.channel;
    }

}
