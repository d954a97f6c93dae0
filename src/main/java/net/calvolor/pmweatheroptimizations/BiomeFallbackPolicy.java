/*
 * Permits the center-biome shortcut only when enabled, for a precipitation query that is not a
 * radar query, with the center loaded.
 */
package net.calvolor.pmweatheroptimizations;

public final class BiomeFallbackPolicy {
    public static boolean useCenterBiome(
        boolean enabled,
        boolean precipitationQuery,
        boolean radarQuery,
        boolean centerLoaded
    ) {
        return enabled && precipitationQuery && !radarQuery && centerLoaded;
    }

    private BiomeFallbackPolicy() {}
}
