/*
 * Declares the mod's server options on one shared ModConfigSpec builder and builds SPEC from it
 * after every value is defined. Each public field is a handle that other code reads at run time.
 * The defaults and ranges here are what a fresh config holds. Tests restore them by giving SPEC an
 * empty in-memory config.
 */
package net.calvolor.pmweatheroptimizations.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    /**
     * Used only while the static fields initialise; each define call adds its key to the spec that
     * SPEC is built from.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue THERMODYNAMIC_OPTIMIZATION_ENABLED = BUILDER
        .comment("Experimental: cache atmosphere samples per cell and tick.")
        .define("thermodynamicOptimizationEnabled", false);
    /**
     * The startup test shows worker threads run only when this flag, the thermodynamic flag and
     * the master switch are all on.
     */
    public static final ModConfigSpec.BooleanValue EXPERIMENTAL_MULTITHREADING_ENABLED = BUILDER
        .comment("Experimental: compute atmosphere samples on worker threads; needs the thermodynamic optimization.")
        .define("experimentalMultithreadingEnabled", false);
    /**
     * Accepts only 1 or 2 workers; the default is 1.
     */
    public static final ModConfigSpec.IntValue EXPERIMENTAL_WORKER_THREADS = BUILDER
        .comment("Worker threads for the multithreaded thermodynamics.")
        .defineInRange("experimentalWorkerThreads", 1, 1, 2);
    public static final ModConfigSpec.BooleanValue PRECIPITATION_BUDGET_ENABLED = BUILDER
        .comment("Limit PMWeather precipitation attempts per level tick.")
        .define("precipitationBudgetEnabled", true);
    /**
     * Zero is accepted and allows no attempts while the budget is enabled. With 4,
     * PrecipitationTest sees exactly four new snow layers per level tick across 31 columns.
     */
    public static final ModConfigSpec.IntValue PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK = BUILDER
        .comment("Precipitation attempts allowed per level tick when the budget is enabled.")
        .defineInRange("precipitationAttemptsPerLevelTick", 16, 0, Integer.MAX_VALUE);
    public static final ModConfigSpec.BooleanValue PRECIPITATION_SAMPLE_REUSE_ENABLED = BUILDER
        .comment("Reuse samples and column lookups within one precipitation attempt.")
        .define("precipitationSampleReuseEnabled", true);
    public static final ModConfigSpec.BooleanValue PRECIPITATION_TEMPERATURE_PATH_ENABLED = BUILDER
        .comment("Compute only the temperature of precipitation samples.")
        .define("precipitationTemperaturePathEnabled", true);
    public static final ModConfigSpec.BooleanValue RAIN_QUERY_CACHE_ENABLED = BUILDER
        .comment("Cache rain queries per block for one tick.")
        .define("rainQueryCacheEnabled", true);
    public static final ModConfigSpec.BooleanValue CENTER_BIOME_FALLBACK_ENABLED = BUILDER
        .comment("Use the centre biome for unloaded neighbours of a precipitation sample.")
        .define("centerBiomeFallbackEnabled", true);
    public static final ModConfigSpec.BooleanValue SURFACE_PHASES_ENABLED = BUILDER
        .comment("Spread each chunk's surface scan over four ticks.")
        .define("surfacePhasesEnabled", true);
    /**
     * With phases on, a chunk gets four ticks' worth on its phase tick and none on the other
     * three. With 2, ChunkScanTest counts 8 and then 0, and with phases off it counts 2 per tick.
     * Zero scans nothing.
     */
    public static final ModConfigSpec.IntValue SURFACE_SAMPLES_PER_CHUNK = BUILDER
        .comment("Most surface columns scanned per chunk tick.")
        .defineInRange("surfaceSamplesPerChunk", 3, 0, Integer.MAX_VALUE);
    /**
     * The minimum of 1 keeps the cell width above zero. Positions map to cells by flooring, so
     * with 16, x = -0.5 falls in cell -1 and x = 17.9 in cell 1.
     */
    public static final ModConfigSpec.IntValue ATMOSPHERE_CACHE_CELL_SIZE = BUILDER
        .comment("Width in blocks of an atmosphere cache cell.")
        .defineInRange("atmosphereCacheCellSize", 16, 1, Integer.MAX_VALUE);
    public static final ModConfigSpec.BooleanValue FIRE_INTENSITY_CACHE_ENABLED = BUILDER
        .comment("Cache chunk fire intensity for 20 ticks.")
        .define("fireIntensityCacheEnabled", true);
    /**
     * The minimum of 1 means the cache always has room for at least one chunk per level.
     */
    public static final ModConfigSpec.IntValue FIRE_INTENSITY_CACHE_MAXIMUM_SIZE = BUILDER
        .comment("Most chunks kept in the fire intensity cache per level.")
        .defineInRange("fireIntensityCacheMaximumSize", 4096, 1, Integer.MAX_VALUE);
    public static final ModConfigSpec.BooleanValue WIND_EXPOSURE_SHORT_CIRCUIT_ENABLED = BUILDER
        .comment("Stop wind exposure checks at the first ray that reaches open sky.")
        .define("windExposureShortCircuitEnabled", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_WIND_HEIGHT_REUSE_ENABLED = BUILDER
        .comment("Reuse the surface height found by the storm damage pass when it samples the wind.")
        .define("damageWindHeightReuseEnabled", true);
    /**
     * Zero is accepted and allows no refreshes in a level tick.
     */
    public static final ModConfigSpec.IntValue WIND_LOGGER_REFRESHES_PER_LEVEL_TICK = BUILDER
        .comment("Wind Meter logger refreshes allowed per level tick.")
        .defineInRange("windLoggerRefreshesPerLevelTick", 4, 0, Integer.MAX_VALUE);

    /**
     * Built last, so every value defined above is part of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Not instantiable; only the static handles are used.
     */
    private ServerConfig() {}
}
