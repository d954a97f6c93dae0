// Stand-in for PMWeather's GameBusEvents: its per-dimension managers and its server tick counter.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.data.ReinforcementManager;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class GameBusEvents {
    public static final Map<ResourceKey<Level>, WeatherHandler> MANAGERS = new HashMap<>();
    public static final Map<ResourceKey<Level>, ReinforcementManager> REINFORCEMENTMANAGERS = new HashMap<>();
    public static int ServerTicks;

    private GameBusEvents() {}
}
