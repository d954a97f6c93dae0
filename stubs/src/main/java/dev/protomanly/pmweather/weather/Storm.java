// Stand-in for PMWeather's Storm: where it stands, how wide it is, and its damage pass.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.weather.storms.StormType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class Storm {
    public Vec3 position;
    public int maxWidth;
    protected final WeatherHandler handler;
    private final StormType type;

    public Storm(WeatherHandler handler, StormType type, Vec3 position, int maxWidth) {
        this.handler = handler;
        this.type = type;
        this.position = position;
        this.maxWidth = maxWidth;
    }

    public StormType getType() {
        return type;
    }

    public void tick() {
        doDamage();
    }

    /**
     * Positive values cool the air.
     */
    public float getTemperatureOffset(Vec3 pos) {
        return 0.0F;
    }

    public Vec3 getRawWind(Vec3 pos) {
        return Vec3.ZERO;
    }

    /**
     * Four random loaded columns under the storm: the top block goes where the wind at its centre
     * passes 40.
     */
    public void doDamage() {
        Level level = handler.getWorld();
        for (int attempt = 0; attempt < 4; attempt++) {
            BlockPos column = BlockPos.containing(
                    position.x + level.random.nextInt(maxWidth * 2 + 1) - maxWidth,
                    0.0D,
                    position.z + level.random.nextInt(maxWidth * 2 + 1) - maxWidth);
            if (level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4) == null) {
                continue;
            }
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, column).below();
            Vec3 wind = WindEngine.getWind(top.getCenter(), level, false, false, false, true);
            if (wind.length() > 40.0D) {
                level.destroyBlock(top, false);
            }
        }
    }
}
