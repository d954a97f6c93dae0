// Stand-in for PMWeather's server config: the two switches the mod reads.
package dev.protomanly.pmweather.config;

public final class ServerConfig {
    public static boolean doWildfires = true;
    public static boolean doSeasons = true;

    private ServerConfig() {}
}
