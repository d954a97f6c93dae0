// Stand-in for PMWeather's WindEngine: background wind, storm winds and fire updrafts.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.util.Util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;

public final class WindEngine {
    public static SimplexNoise simplexNoise = new SimplexNoise(RandomSource.create(2L));

    public static Vec3 getWind(Vec3 position, Level level, boolean ignoreStorms, boolean ignoreTornadoes,
            boolean windCheck, boolean windAnyway) {
        return getWind(position, level, ignoreStorms, ignoreTornadoes, windCheck, windAnyway, false);
    }

    /**
     * Wind from noise, weaker within 50 blocks of the ground, plus the storms' winds and the
     * updraft over burning chunks around the position. The stand-in has no tornadoes.
     */
    public static Vec3 getWind(Vec3 position, Level level, boolean ignoreStorms, boolean ignoreTornadoes,
            boolean windCheck, boolean windAnyway, boolean ignoreFire) {
        if (windCheck && !windAnyway && !Util.canWindAffect(position, level)) {
            return Vec3.ZERO;
        }
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                new BlockPos((int) position.x, (int) position.y, (int) position.z));
        double time = level.getGameTime() / 1200.0D;
        double angle = simplexNoise.getValue(position.x / 800.0D, time, position.z / 800.0D) * Math.PI;
        double speed = (12.0D + 6.0D * simplexNoise.getValue(position.z / 500.0D, time, position.x / 500.0D))
                * Math.min(1.0D, 0.4D + Math.max(position.y - surface.getY(), 0.0D) / 50.0D);
        Vec3 wind = new Vec3(Math.cos(angle) * speed, 0.0D, Math.sin(angle) * speed);
        WeatherHandler handler = GameBusEvents.MANAGERS.get(level.dimension());
        if (!ignoreStorms && handler != null) {
            for (Storm storm : handler.getStorms()) {
                wind = wind.add(storm.getRawWind(position));
            }
        }
        if (!ignoreFire) {
            ChunkPos center = new ChunkPos(BlockPos.containing(position.x, position.y, position.z));
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    wind = wind.add(0.0D, getFireIntensity(level, new ChunkPos(center.x + x, center.z + z)), 0.0D);
                }
            }
        }
        return wind;
    }

    /**
     * Loads the chunk to read its fire intensity.
     */
    public static float getFireIntensity(Level level, ChunkPos chunkPos) {
        return level.getChunk(chunkPos.x, chunkPos.z).getData(DataAttachments.STABLE_FIRE_INTENSITY);
    }

    private WindEngine() {}
}
