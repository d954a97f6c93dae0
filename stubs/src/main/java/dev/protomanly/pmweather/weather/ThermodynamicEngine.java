// Stand-in for PMWeather's ThermodynamicEngine: noise-driven air samples and the precipitation type they give.
// samplePoint has the shape the mod's mixins and plugin count: 8 FBM calls, 3 season calls, one each of
// getHeight, getChunk and getBiome, and its pressure call loads locals 21, 44, 20 (then I2F) and 33.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.seasons.SeasonHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;

public final class ThermodynamicEngine {
    public static SimplexNoise noise = new SimplexNoise(RandomSource.create(1L));
    public static float xzScale = 2000.0F;
    public static float yScale = 1000.0F;
    public static float timeScale = 12000.0F;
    /**
     * Where the last sample was taken; the stand-in keeps no sample cache, so nothing reads it.
     */
    public static Vec3 cachedPos;
    private static final int[][] BIOME_OFFSETS = {{-1, 0}, {0, -1}, {0, 0}, {0, 1}, {1, 0}};

    public static float FBM(Vec3 vector, int octaves, float lacunarity, float gain, float amplitude) {
        double x = vector.x;
        double y = vector.y;
        double z = vector.z;
        double value = 0.0D;
        for (int octave = 0; octave < octaves; octave++) {
            value += amplitude * noise.getValue(x, y, z);
            x *= lacunarity;
            y *= lacunarity;
            z *= lacunarity;
            amplitude *= gain;
        }
        return (float) value;
    }

    public static float getPressureAtHeight(float altitude, float temperature, float referenceAltitude, float referencePressure) {
        return referencePressure * (float) Math.exp(-(altitude - referenceAltitude) / (29.27F * (temperature + 273.15F)));
    }

    /**
     * Heat over a burning chunk grows with the square of its fire intensity, up to 1000 degrees.
     */
    public static Tuple<Float, Float> getFireTemperature(Level level, ChunkAccess chunk, Vec3 position, int advance) {
        float intensity = chunk.getData(DataAttachments.STABLE_FIRE_INTENSITY);
        return new Tuple<>(Math.min(intensity * intensity * 12.5F, 1000.0F), intensity);
    }

    /**
     * Snow when the lowest two samples are at or below freezing, sleet when only the air aloft
     * is, rain otherwise.
     */
    public static Precipitation getPrecipitationType(WeatherHandler handler, Vec3 position, Level level, int advance, int delta) {
        float surface = samplePoint(handler, position, level, null, advance, null, true, true).temperature();
        float lower = samplePoint(handler, position.add(0.0D, 500.0D, 0.0D), level, null, advance, null, true, true).temperature();
        float upper = samplePoint(handler, position.add(0.0D, 1500.0D, 0.0D), level, null, advance, null, true, true).temperature();
        return surface <= 0.0F && lower <= 0.0F ? Precipitation.SNOW
                : lower > 0.0F || upper > 0.0F ? Precipitation.RAIN : Precipitation.SLEET;
    }

    public static AtmosphericDataPoint samplePoint(WeatherHandler handler, Vec3 position, Level level,
            RadarBlockEntity radar, int advance, Integer groundHeight, boolean fireAffects, boolean stormsAffect) {
        double x = position.x;
        double z = position.z;
        float time = (level.getDayTime() + advance) / timeScale;
        BlockPos center = BlockPos.containing(x, position.y, z);
        float biomeTemperature = 0.0F;
        float humidity = 0.0F;
        for (int[] offset : BIOME_OFFSETS) {
            Biome biome = level.getBiome(center.offset(offset[0] * 64, 0, offset[1] * 64)).value();
            biomeTemperature += biome.getBaseTemperature() / BIOME_OFFSETS.length;
            humidity += biome.getModifiedClimateSettings().downfall() / BIOME_OFFSETS.length;
        }
        float seasonTemperature = SeasonHandler.getSeasonEffectSine(level, 0.0F) * 3.0F;
        float seasonDewpoint = SeasonHandler.getSeasonEffectSine(level, 1.0F) * 3.0F;
        float seasonHumidity = SeasonHandler.getSeasonEffectSine(level, 3.5F) * 0.1F;
        int ground = groundHeight != null ? groundHeight : level.getHeight(Heightmap.Types.MOTION_BLOCKING, center.getX(), center.getZ());
        int elevation = Math.max(ground - level.getSeaLevel(), 0);
        float aboveSeaLevel = (float) position.y - level.getSeaLevel();
        float altitude = Math.max(aboveSeaLevel - elevation, 0.0F);
        float fireHeat = fireAffects ? getFireTemperature(level, level.getChunk(center), position, advance).getA() : 0.0F;
        float stormCooling = 0.0F;
        if (stormsAffect) {
            for (Storm storm : handler.getStorms()) {
                stormCooling += storm.getTemperatureOffset(position);
            }
        }
        float boundaryNoise = FBM(new Vec3(x / xzScale, time, z / xzScale), 2, 2.0F, 0.5F, 1.0F);
        float surfaceNoise = FBM(new Vec3(x / xzScale, time, z / xzScale), 3, 2.0F, 0.5F, 1.0F) * 2.0F;
        float pressureNoise = FBM(new Vec3(x / -xzScale, time, z / -xzScale), 3, 2.0F, 0.5F, 1.0F);
        float moisture = (float) Math.pow(Math.clamp(humidity + seasonHumidity, 0.0F, 1.0F), 0.3F);
        float daily = (float) Math.sin((level.getDayTime() + advance) / 24000.0D * Math.PI * 2.0D)
                * Math.clamp(1.0F - altitude / ((boundaryNoise + 2.0F) * 500.0F), 0.0F, 1.0F);
        float baseTemperature = (biomeTemperature - 0.15F) * 25.0F;
        float surfaceTemperature = baseTemperature + surfaceNoise + daily * 3.0F * (1.0F - moisture * 0.5F)
                + seasonTemperature + fireHeat - elevation / 20.0F - stormCooling;
        float lapseRate = 6.5F - moisture * 2.0F;
        float surfacePressure = 1013.25F + pressureNoise * 7.0F;
        float bumpNoise = FBM(new Vec3(x / xzScale, time, z / -xzScale), 2, 2.0F, 0.5F, 1.0F);
        float bumpHeight = Math.clamp(bumpNoise + 0.5F, 0.5F, 1.5F) * 1250.0F;
        float bumpStrength = Math.clamp(FBM(new Vec3(x / -xzScale, time, z / xzScale), 2, 2.0F, 0.5F, 1.0F) + 0.5F, 0.0F, 1.5F) * 4.0F;
        float inversionNoise = FBM(new Vec3(x / xzScale, time, z / xzScale), 2, 2.0F, 0.5F, 1.0F);
        float inversionHeight = 12000.0F + Math.clamp(inversionNoise, 0.0F, 1.0F) * 4000.0F;
        float offset = FBM(new Vec3(x / xzScale, position.y / yScale - time, z / xzScale), 4, 2.0F, 0.5F, 1.0F) * 1.5F;
        float dewSpread = Math.clamp(FBM(new Vec3(x / xzScale, position.y / yScale - time, z / xzScale), 4, 2.0F, 0.5F, 1.0F) + 1.0F, 0.0F, 2.0F) * 2.0F
                + (1.0F - moisture) * 12.0F;
        float dewRatio = 0.3F + moisture * 0.3F;
        float surfaceDewpoint = Math.min(surfaceTemperature - dewSpread, 32.0F) + seasonDewpoint;
        float dewpoint = surfaceDewpoint - lapseRate * altitude / 1000.0F * dewRatio - offset * 1.5F;
        float temperature = surfaceTemperature - lapseRate * altitude / 1000.0F + offset
                + (altitude > bumpHeight ? bumpStrength : 0.0F)
                + (altitude > inversionHeight ? lapseRate * (altitude - inversionHeight) / 1000.0F : 0.0F);
        float pressure = getPressureAtHeight(aboveSeaLevel, temperature, elevation, surfacePressure);
        dewpoint = Math.min(dewpoint, temperature);
        float vapourPressure = 6.11F * (float) Math.pow(10.0D, 7.5F * dewpoint / (237.3F + dewpoint));
        float virtualTemperature = (temperature + 273.15F) / (1.0F - 0.379F * vapourPressure / pressure) - 273.15F;
        return new AtmosphericDataPoint(temperature, dewpoint, pressure, virtualTemperature);
    }

    public enum Precipitation {
        RAIN,
        SLEET,
        SNOW
    }

    public record AtmosphericDataPoint(float temperature, float dewpoint, float pressure, float virtualTemperature) {
    }

    private ThermodynamicEngine() {}
}
