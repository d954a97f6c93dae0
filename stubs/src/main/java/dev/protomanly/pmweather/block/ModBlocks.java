// Stand-in for PMWeather's ModBlocks: its wildfire block.
package dev.protomanly.pmweather.block;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ModBlocks {
    private static final Block FIRE_BLOCK = new Block(false, true, Set.of()) {
        /**
         * Rain puts the fire out, and without a log below it burns out.
         */
        @Override
        public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (level.isRainingAt(pos) || !level.getBlockState(pos.below()).is(BlockTags.LOGS)) {
                level.destroyBlock(pos, false);
            }
        }
    };
    public static final Supplier<Block> FIRE = () -> FIRE_BLOCK;

    private ModBlocks() {}
}
