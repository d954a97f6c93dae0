/*
 * Runs WindEngine.getWind with the queried column recorded, so a MOTION_BLOCKING lookup of that
 * column through heightmapPos, in the same level, answers one block above the position without
 * reading the level. The record lives in static fields and is cleared when the call ends; with the
 * feature off, getWind passes straight through and heightmapPos asks the level.
 */
package net.calvolor.pmweatheroptimizations;

import dev.protomanly.pmweather.weather.WindEngine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

public final class DamageWindContext {
    private static Level activeLevel;
    private static int activeX;
    private static int activeZ;
    private static int surfaceY;

    public static Vec3 getWind(
        Vec3 position,
        Level level,
        boolean ignoreStorms,
        boolean ignoreTornadoes,
        boolean windCheck,
        boolean windAnyway
    ) {
        if (!OptimizationState.isEnabled() || !ServerConfig.DAMAGE_WIND_HEIGHT_REUSE_ENABLED.get()) {
            return WindEngine.getWind(position, level, ignoreStorms, ignoreTornadoes, windCheck, windAnyway);
        }

        activeLevel = level;
        // The column holding the position: a lookup of any other column goes to the level.
        activeX = (int) Math.floor(position.x);
        activeZ = (int) Math.floor(position.z);
        // The position is taken as standing on the surface: y 64.3 gives a surface at 65.
        surfaceY = (int) Math.floor(position.y) + 1;
        try {
            return WindEngine.getWind(position, level, ignoreStorms, ignoreTornadoes, windCheck, windAnyway);
        } finally {
            // Cleared even when getWind throws, so later lookups never reuse this column.
            activeLevel = null;
        }
    }

    public static BlockPos heightmapPos(Level level, Heightmap.Types type, BlockPos position) {
        if (
            level == activeLevel
                && type == Heightmap.Types.MOTION_BLOCKING
                && position.getX() == activeX
                && position.getZ() == activeZ
        ) {
            return new BlockPos(activeX, surfaceY, activeZ);
        }
        return level.getHeightmapPos(type, position);
    }

    private DamageWindContext() {}
}
