// Stand-in for Minecraft's DimensionType: Level takes one; the stand-in world has fixed heights.
package net.minecraft.world.level.dimension;

public record DimensionType() {
}
