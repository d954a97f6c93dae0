// Stand-in for PMWeather's BurningBlockInterface, which its mixins give to blocks and to the server level.
package dev.protomanly.pmweather.block.interfaces;

import dev.protomanly.pmweather.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface BurningBlockInterface {
    /**
     * Glass shatters in great heat.
     */
    default boolean doThermalShock(BlockState state) {
        return state.is(Blocks.GLASS);
    }

    default void doScorching(BlockState state, BlockPos pos, Level level) {
        if (state.is(Blocks.GRASS_BLOCK)) {
            level.setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
        }
    }

    /**
     * Sets a log alight; the source of the fire, when known, does not matter here.
     */
    default void spread(BlockState sourceState, BlockPos sourcePos, BlockState state, BlockPos pos, Level level) {
        if (state.is(BlockTags.LOGS) && level.getBlockState(pos.above()).isAir()) {
            level.setBlockAndUpdate(pos.above(), ModBlocks.FIRE.get().defaultBlockState());
        }
    }

    /**
     * Rain puts out a fire burning on this block.
     */
    default void doExtinguishLogic(BlockState state, Level level, BlockPos pos, RandomSource random) {
        BlockPos above = pos.above();
        if (level.getBlockState(above).is(ModBlocks.FIRE.get()) && level.isRainingAt(above)) {
            level.destroyBlock(above, false);
        }
    }
}
