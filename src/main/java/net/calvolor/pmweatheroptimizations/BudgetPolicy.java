/*
 * Sizes surface sampling per chunk: the random tick speed capped by a maximum and floored at zero,
 * or a phased budget giving four ticks' worth on one tick in four.
 */
package net.calvolor.pmweatheroptimizations;

public final class BudgetPolicy {
    private static final int SURFACE_PHASES = 4;

    public static int surfaceLimit(int randomTickSpeed, int maximumSamples) {
        return Math.max(0, Math.min(randomTickSpeed, maximumSamples));
    }

    public static int phasedSurfaceLimit(
        int randomTickSpeed,
        int maximumSamples,
        int chunkX,
        int chunkZ,
        long gameTime
    ) {
        int samples = surfaceLimit(randomTickSpeed, maximumSamples);
        int chunkPhase = Math.floorMod(chunkX * 31 + chunkZ, SURFACE_PHASES);
        int tickPhase = Math.floorMod(gameTime, SURFACE_PHASES);
        // Chunk (1, 2) has phase 33 mod 4 = 1, so it samples at game times 1, 5, 9 and so on.
        return samples > 0 && chunkPhase == tickPhase ? samples * SURFACE_PHASES : 0;
    }

    private BudgetPolicy() {}
}
