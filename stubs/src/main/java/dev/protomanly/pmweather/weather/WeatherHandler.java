// Stand-in for PMWeather's WeatherHandler: the storms of one level.
package dev.protomanly.pmweather.weather;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class WeatherHandler {
    private final Level level;
    private final List<Storm> storms = new ArrayList<>();
    /**
     * The storm types last sent to clients.
     */
    private List<String> syncedStormTypes = List.of();

    public WeatherHandler(Level level) {
        this.level = level;
    }

    public Level getWorld() {
        return level;
    }

    public List<Storm> getStorms() {
        return storms;
    }

    public void tick() {
        List<String> types = new ArrayList<>();
        for (Storm storm : storms) {
            storm.tick();
            types.add(storm.getType().getId());
        }
        syncedStormTypes = types;
    }
}
