/*
 * Immutable input for one `ThermodynamicMath.calculate` call: the sample position, the local and
 * ground biome climate, time of day, season, fire and storm modifiers, noise scales, and the noise
 * function that supplies all spatial variation.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

import java.util.Objects;

public record AtmosphereSnapshot(
        double x,
        double y,
        double z,
        float biomeTemperature,
        float humidity,
        float groundBiomeTemperature,
        float groundBiomeHumidity,
        int groundHeight,
        int seaLevel,
        long dayTime,
        int advance,
        float seasonTemperatureEffect,
        float seasonDewpointEffect,
        float seasonHumidityEffect,
        float fireHeat,
        float fireIntensity,
        float stormCooling,
        float xzScale,
        float yScale,
        float timeScale,
        NoiseSampler noise
) {

    public AtmosphereSnapshot {
        // The sampler is rejected when null, because every path through `calculate` samples it.
        Objects.requireNonNull(noise, "noise");
    }

    @FunctionalInterface
    public interface NoiseSampler {
        /**
         * Returns one value per point; `calculate` clamps the sums it builds from these values, so
         * out-of-range output stays bounded.
         */
        double sample(double x, double y, double z);
    }
}
