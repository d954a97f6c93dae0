// Stand-in for Minecraft's TickingBlockEntity: what a level ticks for each block entity.
package net.minecraft.world.level.block.entity;

@FunctionalInterface
public interface TickingBlockEntity {
    void tick();
}
