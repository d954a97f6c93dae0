// Stand-in for PMWeather's WeatherHandler: the storms of one level.
package dev.protomanly.pmweather.weather;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class WeatherHandler {
    private final Level level;
    private final List<Storm> storms = new ArrayList<>();

    public WeatherHandler(Level level) {
        this.level = level;
    }

    public Level getWorld() {
        return level;
    }

    public List<Storm> getStorms() {
        return storms;
    }

    /**
     * Ticks each storm and reads its type id, which a sync to clients sends.
     */
    public void tick() {
        for (Storm storm : storms) {
            storm.tick();
            storm.getType().getId();
        }
    }
}
