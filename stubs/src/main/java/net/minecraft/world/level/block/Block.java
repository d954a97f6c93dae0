// Stand-in for Minecraft's Block. PMWeather's mixin gives every block its BurningBlockInterface.
package net.minecraft.world.level.block;

import dev.protomanly.pmweather.block.interfaces.BurningBlockInterface;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements BurningBlockInterface {
    private final boolean blocksMotion;
    private final boolean randomlyTicking;
    /**
     * Tags are fixed at construction, where the game loads block tags from data packs.
     */
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState = new BlockState(this);

    public Block(boolean blocksMotion, boolean randomlyTicking, Set<TagKey<Block>> tags) {
        this.blocksMotion = blocksMotion;
        this.randomlyTicking = randomlyTicking;
        this.tags = tags;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public boolean isRandomlyTicking() {
        return randomlyTicking;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }
}
