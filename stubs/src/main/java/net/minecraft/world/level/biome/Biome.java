// Stand-in for Minecraft's Biome: its temperature and downfall.
package net.minecraft.world.level.biome;

public class Biome {
    private final ClimateSettings climateSettings;

    public Biome(float temperature, float downfall) {
        climateSettings = new ClimateSettings(temperature, downfall);
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    /**
     * The game's climate settings also hold a precipitation flag and a temperature modifier.
     */
    public record ClimateSettings(float temperature, float downfall) {
    }
}
