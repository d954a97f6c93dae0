/*
 * Tests whether (x, z) lies at or beyond maximumWidth from the center, comparing squared distances
 * to avoid a square root.
 */
package net.calvolor.pmweatheroptimizations;

public final class CycloneBounds {
    public static boolean outside(double centerX, double centerZ, double x, double z, int maximumWidth) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz >= (double) maximumWidth * maximumWidth;
    }

    private CycloneBounds() {}
}
