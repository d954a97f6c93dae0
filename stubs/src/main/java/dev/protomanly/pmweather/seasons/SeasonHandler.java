// Stand-in for PMWeather's SeasonHandler: a sine over a 96-day year.
package dev.protomanly.pmweather.seasons;

import dev.protomanly.pmweather.config.ServerConfig;

import net.minecraft.world.level.Level;

public final class SeasonHandler {
    /**
     * The offset is in months of eight days.
     */
    public static float getSeasonEffectSine(Level level, float offset) {
        if (!ServerConfig.doSeasons) {
            return 0.0F;
        }
        return (float) Math.sin((level.getDayTime() / 24000.0D / 96.0D + offset / 12.0D) * Math.PI * 2.0D);
    }

    private SeasonHandler() {}
}
