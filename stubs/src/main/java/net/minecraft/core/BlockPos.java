// Stand-in for Minecraft's BlockPos: an immutable block position.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * A final record here, while in Minecraft BlockPos is a class that MutableBlockPos extends.
 */
public record BlockPos(int getX, int getY, int getZ) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos offset(int x, int y, int z) {
        return new BlockPos(getX + x, getY + y, getZ + z);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return below(1);
    }

    public BlockPos below(int distance) {
        return offset(0, -distance, 0);
    }

    public Vec3 getCenter() {
        return new Vec3(getX + 0.5D, getY + 0.5D, getZ + 0.5D);
    }
}
