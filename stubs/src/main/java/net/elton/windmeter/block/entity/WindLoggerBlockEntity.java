// Stand-in for the Wind Meter mod's wind logger: on its channel it logs wind and rain every 10 ticks and
// looks for anemometers nearby every 40.
package net.elton.windmeter.block.entity;

import dev.protomanly.pmweather.weather.WindEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WindLoggerBlockEntity extends BlockEntity {
    public static final Block WIND_LOGGER = new Block(true, false, Set.of());
    public static final Block ANEMOMETER = new Block(true, false, Set.of());
    int xPos;
    int yPos;
    int zPos;
    public int channel;
    public final List<Float> windLog = new ArrayList<>();
    public boolean raining;
    public int rainySamples;
    public int anemometers;
    public long lastSearch = Long.MIN_VALUE;

    public WindLoggerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        xPos = pos.getX();
        yPos = pos.getY();
        zPos = pos.getZ();
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        raining = level.isRainingAt(pos.above());
        if (level.getGameTime() % 10L == 0L) {
            getWindSpeed(level, pos);
        }
        randomSearchForAnemometers();
    }

    public void getWindSpeed(Level level, BlockPos pos) {
        windLog.add((float) WindEngine.getWind(pos.getCenter(), level, false, false, true, false).length());
        if (level.isRainingAt(pos.above())) {
            rainySamples++;
        }
    }

    /**
     * Looks at eight random blocks within four of the logger.
     */
    public void randomSearchForAnemometers() {
        if (level.getGameTime() % 40L != 0L) {
            return;
        }
        anemometers = 0;
        for (int attempt = 0; attempt < 8; attempt++) {
            BlockPos pos = worldPosition.offset(level.random.nextInt(9) - 4, level.random.nextInt(9) - 4, level.random.nextInt(9) - 4);
            if (level.getBlockState(pos).is(ANEMOMETER)) {
                anemometers++;
            }
        }
        lastSearch = level.getGameTime();
    }
}
