// Stand-in for Minecraft's BlockState: the stand-in blocks have a single state each.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public record BlockState(Block getBlock) {
    public boolean is(Block block) {
        return getBlock == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlock.hasTag(tag);
    }

    /**
     * Only Blocks.AIR counts here, unlike Minecraft, where cave air and void air also count.
     */
    public boolean isAir() {
        return getBlock == Blocks.AIR;
    }

    public boolean isRandomlyTicking() {
        return getBlock.isRandomlyTicking();
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        getBlock.randomTick(this, level, pos, random);
    }
}
