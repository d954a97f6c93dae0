// Stand-in for PMWeather's Cyclone: winds turning around its centre.
package dev.protomanly.pmweather.weather.storms;

import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;

import net.minecraft.world.phys.Vec3;

public class Cyclone extends Storm {
    public Cyclone(WeatherHandler handler, Vec3 position, int maxWidth) {
        super(handler, StormType.CYCLONE, position, maxWidth);
    }

    /**
     * Strongest, at 30, halfway out; calm at the centre and at maxWidth, and none beyond.
     */
    @Override
    public Vec3 getRawWind(Vec3 pos) {
        double dx = pos.x - position.x;
        double dz = pos.z - position.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > maxWidth) {
            return Vec3.ZERO;
        }
        return new Vec3(-dz, 0.0D, dx).scale(120.0D / maxWidth * (1.0D - distance / maxWidth));
    }
}
