/*
 * Decides for each precipitation attempt on a server level whether it may run, and prepares the
 * thread-local caches that attempt uses. `begin` consults a per-level `RotatingBudget` when the
 * budget is enabled, records the decision in a thread-local flag and starts or stops the sample
 * cache to match. `end` must follow every `begin` on the same thread, because it resets the flag
 * and tears down both the column context and the sample cache. `temperatureResult` builds a
 * temperature-only sample and stores it while a column context is active.
 */
package net.calvolor.pmweatheroptimizations;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

public final class PrecipitationGate {
    /**
     * Weak keys let a level's budget be discarded once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, RotatingBudget> BUDGETS = new WeakHashMap<>();
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    public static boolean begin(ServerLevel level, BlockPos origin) {
        // Any column context left over from a previous attempt is closed before the new decision
        // is made.
        PrecipitationColumnContext.end();
        // With optimizations disabled, every attempt is allowed and sample reuse stays off.
        if (!OptimizationState.isEnabled()) {
            ACTIVE.set(true);
            PrecipitationSampleCache.endServerAttempt();
            return true;
        }
        // With the budget disabled every attempt passes. Otherwise the level's budget is created
        // on first use and asked with the level's game time as the tick.
        boolean allowed = !ServerConfig.PRECIPITATION_BUDGET_ENABLED.get()
                || BUDGETS.computeIfAbsent(level, ignored -> new RotatingBudget())
                .allow(level.getGameTime(),
                        ServerConfig.PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK.get());
        ACTIVE.set(allowed);
        // Sample reuse starts only for allowed attempts; a denied attempt leaves the cache
        // inactive and empty.
        if (allowed && ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.get()) {
            PrecipitationSampleCache.beginServerAttempt();
        } else {
            PrecipitationSampleCache.endServerAttempt();
        }
        return allowed;
    }

    /**
     * `remove()` returns the flag to its initial false value for this thread.
     */
    public static void end() {
        ACTIVE.remove();
        PrecipitationColumnContext.end();
        PrecipitationSampleCache.endServerAttempt();
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }

    /**
     * The temperature-only path requires an allowed, active attempt on a server level, with
     * optimizations and the config switch both on.
     */
    public static boolean useTemperatureOnly(Level level) {
        return ACTIVE.get() && OptimizationState.isEnabled() && level instanceof ServerLevel
                && ServerConfig.PRECIPITATION_TEMPERATURE_PATH_ENABLED.get();
    }

    /**
     * Returns a data point whose only non-zero field is the given temperature. It is cached only
     * while a column context is active, keyed with the ground height captured earlier (null when
     * none was captured).
     */
    public static ThermodynamicEngine.AtmosphericDataPoint temperatureResult(
            WeatherHandler handler, Vec3 precipitationPosition, Level level,
            RadarBlockEntity nearestRadar, int ticksAdvance, boolean skipWildfires,
            boolean skipSevereWeather, float temperature) {
        ThermodynamicEngine.AtmosphericDataPoint result =
                new ThermodynamicEngine.AtmosphericDataPoint(temperature, 0F, 0F, 0F);
        try {
            if (PrecipitationColumnContext.isActive()) {
                Integer groundAtPosition = PrecipitationSampleCache.serverGroundHeight(null);
                PrecipitationSampleCache.serverPut(handler, precipitationPosition, level, nearestRadar,
                        ticksAdvance, groundAtPosition, skipWildfires, skipSevereWeather, result);
            }
        } finally {
            // Drop the captured ground height so a later sample cannot reuse it.
            PrecipitationSampleCache.clearServerSample();
        }
        return result;
    }

    private PrecipitationGate() {
    }
}
