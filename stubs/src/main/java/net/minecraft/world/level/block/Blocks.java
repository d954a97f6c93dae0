// Stand-in for Minecraft's Blocks: the few blocks of the stand-in world.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block(false, false, Set.of());
    public static final Block STONE = new Block(true, false, Set.of());
    public static final Block DIRT = new Block(true, false, Set.of());
    /**
     * Grass and snow do not tick randomly here, unlike the game's spreading grass and melting
     * snow.
     */
    public static final Block GRASS_BLOCK = new Block(true, false, Set.of());
    public static final Block OAK_LOG = new Block(true, false, Set.of(BlockTags.LOGS));
    public static final Block GLASS = new Block(true, false, Set.of());
    public static final Block SNOW = new Block(true, false, Set.of());

    private Blocks() {}
}
