/*
 * Derives temperature, dewpoint, pressure and virtual temperature at one point using only the
 * fields of an `AtmosphereSnapshot`, with all variation coming from fractal sums of the snapshot's
 * noise sampler. `calculate` first builds surface values from biome climate, humidity, time of
 * day, season, fire and storm inputs. It then applies a humidity-dependent lapse rate with
 * altitude, adds a noise-placed bump, a near-surface extra cooling and a high inversion, and
 * clamps dewpoint. Pressure and virtual temperature are derived last from the final temperature
 * and dewpoint.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

public final class ThermodynamicMath {

    private ThermodynamicMath() {
    }

    public static AtmosphereResult calculate(AtmosphereSnapshot snapshot) {
        double x = snapshot.x();
        double y = snapshot.y();
        double z = snapshot.z();

        // The negated frequency makes `fbm` calls that use it sample the mirrored region of the
        // noise field, so their values differ from the positive-frequency calls at the same point.
        double frequencyXZ = 1.0f / snapshot.xzScale();
        double invFrequencyXZ = 1.0f / -snapshot.xzScale();
        double frequencyY = 1.0f / snapshot.yScale();
        float time = snapshot.dayTime() + snapshot.advance();

        float humidity = snapshot.humidity();
        float biomeTemp = snapshot.biomeTemperature() - 0.15f;

        int elevation = Math.max(snapshot.seaLevel(), snapshot.groundHeight());
        // The blend caps at 0.15, reached at y = 2400, so ground biome values contribute at most
        // 15%; negative y clamps to 0.
        float altitudeBlend = Math.clamp((float) y / 16000.0f, 0.0f, 0.15f);
        humidity = lerp(altitudeBlend, humidity, snapshot.groundBiomeHumidity());
        biomeTemp = lerp(altitudeBlend, biomeTemp, snapshot.groundBiomeTemperature() - 0.15f);

        // Humidity above 0.4 is halved past that point (0.8 → 0.6), then the 0.3 power lifts it
        // (0.6 → about 0.86).
        if (humidity > 0.4f) {
            humidity -= 0.4f;
            humidity /= 2.0f;
            humidity += 0.4f;
        }

        humidity = (float) Math.pow(humidity, 0.3f);

        // `elevation` is never below sea level, so this is never negative, and `altitude` is
        // height above ground, floored at 0.
        int elevationSeaLevel = elevation - snapshot.seaLevel();
        float aboveSeaLevel = (float) y - snapshot.seaLevel();
        float altitude = Math.max((float) y - elevation, 0.0f);

        float daytime = (snapshot.dayTime() + snapshot.advance()) / 24000.0f;
        double dayAngle = (daytime - 0.18) * Math.PI * 2.0;
        // The inner sine skews the daily sine curve; at a day fraction of 0.43 the angle is π/2
        // and the factor is sin(π/2 − 0.5) ≈ 0.88.
        double timeFactor = Math.sin(dayAngle + Math.sin(dayAngle) / -2.0);

        float pblHeight = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                time / snapshot.timeScale(),
                z * frequencyXZ,
                2,
                2.0f,
                0.5f,
                1.0f
        );
        // Noise in [-1, 1] maps to a height of 500 to 1500. The daily swing then fades toward a
        // constant 1.0 as altitude nears that height.
        pblHeight = (Math.clamp(pblHeight + 1.0f, 0.0f, 2.0f) + 1.0f) * 500.0f;
        double timeFactorHeightAffected = lerp(Math.clamp(altitude / pblHeight, 0.0f, 1.0f), timeFactor, 1.0);

        float surfacePressure = 1013.25f;
        float surfaceTemperatureNoise = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                time / snapshot.timeScale(),
                z * frequencyXZ,
                3,
                2.0f,
                0.5f,
                1.0f
        );
        surfaceTemperatureNoise *= 5.0f;

        float surfaceTemperature;
        // Cold biomes extrapolate past −20 when `biomeTemp` is below −1 because the delta is
        // unclamped. Warm ones use a square root, e.g. 0.4625 → 0.5 → 17.5 plus half the noise.
        if (biomeTemp <= 0.0f) {
            surfaceTemperature = lerp(-biomeTemp, 0.0f, -20.0f + surfaceTemperatureNoise);
        } else {
            surfaceTemperature = lerp((float) Math.pow(biomeTemp / 1.85, 0.5), 0.0f, 35.0f + surfaceTemperatureNoise);
        }
        surfaceTemperature += humidity * 3.0f;
        // Humidity damps the daily swing, down to 5% at full humidity. The +5 means dry air ranges
        // from 0 to 10 degrees over a day.
        float surfaceTemperatureTimeModifier = (float) timeFactorHeightAffected * 5.0f * Math.max(1.0f - humidity, 0.05f);
        surfaceTemperatureTimeModifier += 5.0f;
        surfaceTemperature += surfaceTemperatureTimeModifier;
        float temperatureNoise = surfaceTemperatureNoise / 5.0f;
        surfaceTemperature += temperatureNoise * 2.0f;
        // Ground loses one degree per 20 blocks above sea level.
        surfaceTemperature -= elevationSeaLevel / 20.0f;
        surfaceTemperature += snapshot.seasonTemperatureEffect();
        surfaceTemperature += snapshot.fireHeat();

        float pressureNoise = fbm(
                snapshot.noise(),
                x * invFrequencyXZ,
                time / snapshot.timeScale(),
                z * invFrequencyXZ,
                3,
                2.0f,
                0.5f,
                1.0f
        );
        surfacePressure += pressureNoise * 7.0f;

        float stormCooling = snapshot.stormCooling();
        // Storm cooling fades linearly to nothing by an advance of 12000, and with altitude it
        // fades to nothing at 3000 above ground.
        stormCooling *= 1.0f - Math.clamp(snapshot.advance() / 12000.0f, 0.0f, 1.0f);
        surfaceTemperature -= stormCooling * Math.clamp(1.0f - altitude / 3000.0f, 0.0f, 1.0f);

        float humidityShape;
        if (humidity > 0.5f) {
            // Both branches give 0.5 at humidity 0.5; 0.75 gives about 1.34 and 0.25 gives about
            // 0.03, so the shape ranges from 0 to 1.5.
            humidityShape = (float) Math.pow(2.0f * (humidity - 0.5f), 0.25) + 0.5f;
        } else {
            humidityShape = (float) Math.pow(2.0f * humidity, 4.0) * 0.5f;
        }
        float dewpointNoise = Math.clamp((float) lerp(
                0.7f,
                (snapshot.noise().sample(z / 2200.0, time / 9000.0f + y / 100.0, x / 300.0) + 1.0) / 2.0,
                humidityShape
        ), 0.2f, 1.0f);

        // The time-of-day modifier is removed so the daily swing does not move the dewpoint. The
        // depression below temperature is capped at 15, and the starting value at 32.
        float surfaceDewpoint = Math.min(surfaceTemperature - surfaceTemperatureTimeModifier, 32.0f)
                - Math.clamp((1.0f - dewpointNoise) * (surfaceTemperature - surfaceTemperatureTimeModifier), 0.0f, 15.0f);
        if (surfaceDewpoint > 0.0f) {
            surfaceDewpoint *= humidity * 0.9f + 0.1f;
        }
        surfaceDewpoint -= lerp(1.0f - humidityShape, 0.0f, 5.0f);
        surfaceDewpoint -= snapshot.fireIntensity() * snapshot.fireIntensity() * 3.0f;
        // The −10 floor is applied before the season terms, so seasons can still push the dewpoint
        // lower; the `min` keeps it at or below temperature.
        if (surfaceDewpoint < -10.0f) {
            surfaceDewpoint = -10.0f;
        }
        surfaceDewpoint += snapshot.seasonDewpointEffect();
        surfaceDewpoint -= snapshot.seasonHumidityEffect();
        surfaceDewpoint = Math.min(surfaceDewpoint, surfaceTemperature);

        // Sea-level pressure is carried up to ground height using the surface temperature.
        surfacePressure = pressureAtHeight(elevationSeaLevel, surfaceTemperature, surfacePressure);

        float lapseRate = 5.5f;
        float lapseRateNoise = temperatureNoise;
        // Positive noise is amplified (0.5 → about 0.84) while negative noise is used as is.
        // Humidity then scales the rate from 1.4× in dry air to 0.4× when saturated.
        if (temperatureNoise > 0.0f) {
            lapseRateNoise = (float) Math.pow(temperatureNoise, 1.25);
            lapseRateNoise *= 2.0f;
        }
        lapseRate += lapseRateNoise;
        lapseRate *= 0.4f + (1.0f - humidity);

        // This is the fraction of the lapse applied to dewpoint: 0.4 to 0.65 in dry air and 0.1 to
        // 0.3 in humid air, chosen by the temperature noise.
        float dewRatio = lerp((temperatureNoise + 1.0f) / 2.0f, lerp(humidity, 0.4f, 0.1f), lerp(humidity, 0.65f, 0.3f));

        float temperature = surfaceTemperature - lapseRate * (altitude / 1000.0f);
        float dewpoint = surfaceDewpoint - lapseRate * (altitude / 1000.0f) * dewRatio;

        float noise = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                time / snapshot.timeScale(),
                z * invFrequencyXZ,
                2,
                2.0f,
                0.5f,
                1.0f
        );
        // The bump threshold is 625 to 1875 above `elevation`.
        float bumpHeight = elevation + Math.clamp(noise + 0.5f, 0.5f, 1.5f) * 1250.0f;
        noise = fbm(
                snapshot.noise(),
                x * invFrequencyXZ,
                time / snapshot.timeScale(),
                z * frequencyXZ,
                2,
                2.0f,
                0.5f,
                1.0f
        );
        // In dry air the strength reaches 8.25, warming and drying above the threshold; at full
        // humidity it is −4, which reverses both effects. Either change is blended in over 150
        // blocks.
        float bumpStrength = Math.clamp(noise + 0.5f, 0.0f, 1.5f) * 5.5f * Math.clamp(1.0f - humidity, 0.0f, 1.0f);
        bumpStrength -= 4.0f * humidity;
        if (altitude > bumpHeight) {
            float blend = Math.clamp((altitude - bumpHeight) / 150.0f, 0.0f, 1.0f);
            temperature += lerp(blend, 0.0f, bumpStrength);
            dewpoint -= lerp(blend, 0.0f, bumpStrength);
        }

        // An extra quarter of the lapse rate is applied only over the first 1000 blocks above
        // ground.
        float lowerAtmosphereAltitude = Math.clamp(altitude, 0.0f, 1000.0f);
        temperature -= lapseRate * (lowerAtmosphereAltitude / 1000.0f) * 0.25f;
        dewpoint -= lapseRate * (lowerAtmosphereAltitude / 1000.0f) * dewRatio * 0.25f;

        noise = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                time / snapshot.timeScale(),
                z * frequencyXZ,
                2,
                2.0f,
                0.5f,
                1.0f
        );
        // The inversion sits 12000 to 16000 above ground-above-sea. Above it, the lapse cooling
        // for the excess height is added back, reaching full strength 1500 blocks past it.
        float inversionHeight = elevationSeaLevel + lerp(Math.clamp(noise, 0.0f, 1.0f), 12000.0f, 16000.0f);
        if (altitude > inversionHeight) {
            float difference = altitude - inversionHeight;
            float blend = Math.clamp(difference / 1500.0f, 0.0f, 1.0f);
            temperature += lerp(blend, 0.0f, lapseRate * (difference / 1000.0f));
            dewpoint += lerp(blend, 0.0f, lapseRate * (difference / 1000.0f) * dewRatio);
        }

        // The offset varies with y and runs time the opposite way. The dewpoint moves against it,
        // by 1.5 times as much.
        float offset = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                y * frequencyY + time / -snapshot.timeScale(),
                z * frequencyXZ,
                4,
                2.0f,
                0.5f,
                1.0f
        );
        offset *= 1.5f;
        temperature += offset;
        dewpoint -= offset * 1.5f;

        // Pressure is referenced to ground height and ground pressure, using the temperature at
        // the sample height.
        float pressure = pressureAtHeight(aboveSeaLevel, temperature, elevationSeaLevel, surfacePressure);
        float dewMinimum = fbm(
                snapshot.noise(),
                x * frequencyXZ,
                y * frequencyY + time / -snapshot.timeScale(),
                z * frequencyXZ,
                4,
                2.0f,
                0.5f,
                1.0f
        );
        // The allowed depression is 0 to 4 from noise, plus a term growing with (y/16000)² in dry
        // air, e.g. +10 at y = 8000 with humidity 0.
        dewMinimum = Math.clamp(dewMinimum + 1.0f, 0.0f, 2.0f) * 2.0f;
        dewMinimum += (float) Math.pow(y / 16000.0, 2.0) * 40.0f * (1.0f - humidity);
        float minimumDewpoint = temperature - dewMinimum;
        // Excess above the minimum is reduced quadratically up to 4 degrees and removed entirely
        // beyond that; a difference of 2 is cut by 1.
        if (dewpoint > minimumDewpoint) {
            float difference = dewpoint - minimumDewpoint;
            dewpoint -= difference * Math.clamp(difference / 4.0f, 0.0f, 1.0f);
        }
        dewpoint = Math.min(temperature, dewpoint);

        return new AtmosphereResult(temperature, dewpoint, pressure, virtualTemperature(temperature, dewpoint, pressure));
    }

    /**
     * Each octave scales the coordinates by `lacunarity` and the amplitude by `gain`, and octaves
     * below 1 run once. With gain 0.5 and samples in [-1, 1], three octaves span ±1.75.
     */
    static float fbm(
            AtmosphereSnapshot.NoiseSampler noise,
            double x,
            double y,
            double z,
            int octaves,
            float lacunarity,
            float gain,
            float amplitude
    ) {
        double value = 0.0;
        for (int i = 0; i < Math.max(octaves, 1); i++) {
            value += amplitude * noise.sample(x, y, z);
            x *= lacunarity;
            y *= lacunarity;
            z *= lacunarity;
            amplitude *= gain;
        }
        return (float) value;
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /**
     * The reference altitude is 0, so `altitude` is measured from where `surfacePressure` holds.
     */
    private static float pressureAtHeight(float altitude, float temperature, float surfacePressure) {
        return pressureAtHeight(altitude, temperature, 0.0f, surfacePressure);
    }

    /**
     * Pressure decays exponentially with height above the reference, and more slowly at higher
     * absolute temperature.
     */
    private static float pressureAtHeight(float altitude, float temperature, float referenceAltitude, float referencePressure) {
        return referencePressure * (float) Math.exp(
                -(0.2841926f * (altitude - referenceAltitude) / (8.31432f * (temperature + 273.15f)))
        );
    }

    /**
     * The dewpoint gives a saturation vapour pressure in hPa by the Tetens form. For example,
     * dewpoint 0 gives 6.11; at 1000 hPa and 20 degrees the result is about 20.68.
     */
    private static float virtualTemperature(float temperature, float dewpoint, float pressure) {
        return (temperature + 273.15f) / (
                1.0f - 0.379f * (6.11f * (float) Math.pow(10.0, (7.5f * dewpoint) / (237.3f + dewpoint)) / pressure)
        ) - 273.15f;
    }
}
