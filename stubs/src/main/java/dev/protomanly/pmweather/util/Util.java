// Stand-in for PMWeather's Util: wind exposure and the check of logs left hanging.
package dev.protomanly.pmweather.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class Util {
    /**
     * Start and end offsets of the five rays: straight up, then out and up to the four sides.
     */
    private static final double[][] RAYS = {
            {0.0D, 0.0D, 0.0D, 128.0D, 0.0D},
            {1.0D, 0.0D, 64.0D, 130.0D, 0.0D},
            {-1.0D, 0.0D, -64.0D, 130.0D, 0.0D},
            {0.0D, 1.0D, 0.0D, 130.0D, 64.0D},
            {0.0D, -1.0D, 0.0D, 130.0D, -64.0D}};

    /**
     * Wind reaches a spot when any of the rays reaches open sky; every ray is cast.
     */
    public static boolean canWindAffect(Vec3 position, Level level) {
        int open = 0;
        for (double[] ray : RAYS) {
            ClipContext context = new ClipContext(position.add(ray[0], 0.55D, ray[1]),
                    position.add(ray[2], ray[3], ray[4]), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty());
            if (level.clip(context).getType() == HitResult.Type.MISS) {
                open++;
            }
        }
        return open > 0;
    }

    /**
     * A log with nothing under it falls.
     */
    public static void checkLogs(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockState(pos.below()).isAir()) {
            level.destroyBlock(pos, false);
        }
    }

    private Util() {}
}
