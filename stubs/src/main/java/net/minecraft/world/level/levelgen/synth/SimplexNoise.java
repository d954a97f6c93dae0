// Stand-in for Minecraft's SimplexNoise: smooth seeded noise in -1..1 from sines, not the simplex algorithm.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private final double xo;
    private final double yo;
    private final double zo;

    /**
     * Offsets land on steps of 1/256 in 0..256, whereas Minecraft's constructor uses nextDouble()
     * times 256.
     */
    public SimplexNoise(RandomSource random) {
        xo = random.nextInt(1 << 16) / 256.0D;
        yo = random.nextInt(1 << 16) / 256.0D;
        zo = random.nextInt(1 << 16) / 256.0D;
    }

    public double getValue(double x, double y, double z) {
        x += xo;
        y += yo;
        z += zo;
        return (Math.sin(x * 1.3D + Math.cos(z * 0.7D)) * Math.cos(z * 1.1D + Math.sin(y * 0.9D))
                + Math.sin(y * 1.7D + x * 0.3D)) / 2.0D;
    }
}
