// Stand-in for PMWeather's Squall: a line of storms whose outflow cools the air beneath it.
package dev.protomanly.pmweather.weather.storms;

import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import net.minecraft.world.phys.Vec3;

public class Squall extends Storm {
    public Squall(WeatherHandler handler, Vec3 position, int maxWidth) {
        super(handler, StormType.SQUALL, position, maxWidth);
    }

    /**
     * Up to 8 degrees of cooling, shaped by noise and fading to nothing at maxWidth.
     */
    @Override
    public float getTemperatureOffset(Vec3 pos) {
        double distance = Math.hypot(pos.x - position.x, pos.z - position.z);
        if (distance >= maxWidth) {
            return 0.0F;
        }
        float gust = ThermodynamicEngine.FBM(new Vec3(pos.x / 200.0D, handler.getWorld().getGameTime() / 1200.0D,
                pos.z / 200.0D), 2, 2.0F, 0.5F, 1.0F);
        return (float) ((4.0F + 4.0F * gust) * (1.0D - distance / maxWidth));
    }
}
