/*
 * Memoizes lookups for one precipitation column on the current thread: FBM noise results, one
 * heightmap height, season values per offset, the last chunk, up to 32 noise biomes and one
 * fire-data value. `begin()` clears the state and activates it, and `end()` deactivates it and
 * clears it again. While inactive, every getter returns null, every putter does nothing and `fbm`
 * computes directly. Each thread owns its own `State`, so calls need no locking. The FBM and biome
 * caches are bounded and stop storing when full instead of evicting. The FBM counters survive
 * `clear()`, so they accumulate for the thread's lifetime.
 */
package net.calvolor.pmweatheroptimizations;

import dev.protomanly.pmweather.weather.ThermodynamicEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class PrecipitationColumnContext {
    /**
     * Cap on stored FBM results per column; past it, new values are still computed and returned
     * but not stored.
     */
    private static final int MAXIMUM_FBM_RESULTS = 128;
    private static final int MAXIMUM_BIOME_RESULTS = 32;
    /**
     * One `State` per thread, so a column on one thread never sees another thread's cached values.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    /**
     * Clearing before activating keeps values from an earlier column from leaking in, even if the
     * previous `end()` was never called.
     */
    public static void begin() {
        State state = STATE.get();
        state.clear();
        state.active = true;
    }

    public static void end() {
        State state = STATE.get();
        state.active = false;
        state.clear();
    }

    /**
     * When inactive, this delegates straight to `ThermodynamicEngine.FBM` and leaves the counters
     * untouched. When active, each call counts one lookup and then exactly one hit or one miss.
     */
    public static float fbm(Vec3 vector, int octaves, float lacunarity, float gain, float amplitude) {
        State state = STATE.get();
        if (!state.active) return ThermodynamicEngine.FBM(vector, octaves, lacunarity, gain, amplitude);

        state.fbmLookups++;
        // The key holds the current noise generator by identity, so results cached under a
        // replaced generator can no longer match.
        FbmKey key = new FbmKey(ThermodynamicEngine.noise, vector, octaves, lacunarity, gain, amplitude);
        Float cached = state.fbm.get(key);
        if (cached != null) {
            state.fbmHits++;
            return cached;
        }
        state.fbmMisses++;
        float value = ThermodynamicEngine.FBM(vector, octaves, lacunarity, gain, amplitude);
        // No eviction: after 128 distinct keys only the existing entries can be hit, and
        // `fbmWrites` stops growing.
        if (state.fbm.size() < MAXIMUM_FBM_RESULTS) {
            state.fbm.put(key, value);
            state.fbmWrites++;
            state.fbmMaximumSize = Math.max(state.fbmMaximumSize, state.fbm.size());
        }
        return value;
    }

    /**
     * Reports only the calling thread's counters. They are never reset, so they cover every column
     * this thread has processed; `maximumSize` is the largest map size reached.
     */
    public static FbmStats serverFbmStats() {
        State state = STATE.get();
        return new FbmStats(
                state.fbmLookups,
                state.fbmHits,
                state.fbmMisses,
                state.fbmWrites,
                state.fbmMaximumSize);
    }

    /**
     * Single-slot cache: it returns the stored height only when the level (by identity), heightmap
     * type and exact block x/z all match the last `putHeight`, and null otherwise.
     */
    public static Integer getHeight(Level level, Heightmap.Types type, int x, int z) {
        State state = STATE.get();
        return state.active && level == state.heightLevel && type == state.heightType
                && x == state.heightX && z == state.heightZ
                ? state.height : null;
    }

    /**
     * Overwrites the single slot, so only the most recent column position is remembered.
     */
    public static void putHeight(Level level, Heightmap.Types type, int x, int z, int height) {
        State state = STATE.get();
        if (!state.active) return;
        state.heightLevel = level;
        state.heightType = type;
        state.heightX = x;
        state.heightZ = z;
        state.height = height;
    }

    /**
     * Offsets are keyed by their raw float bits, so 0.0F and -0.0F are separate entries. A
     * different level always misses.
     */
    public static Float getSeason(Level level, float seasonOffset) {
        State state = STATE.get();
        return state.active && level == state.seasonLevel
                ? state.seasons.get(Float.floatToRawIntBits(seasonOffset))
                : null;
    }

    public static void putSeason(Level level, float seasonOffset, float value) {
        State state = STATE.get();
        if (!state.active) return;
        // Switching level discards every season value stored for the previous level.
        if (state.seasonLevel != level) {
            state.seasonLevel = level;
            state.seasons.clear();
        }
        state.seasons.put(Float.floatToRawIntBits(seasonOffset), value);
    }

    /**
     * Block coordinates become chunk coordinates via `SectionPos.blockToSectionCoord` (a shift by
     * 4). For example, x = 17 gives 1 and x = -1 gives -1, so any block in the same chunk hits.
     */
    public static ChunkAccess getChunk(Level level, BlockPos position) {
        State state = STATE.get();
        int chunkX = SectionPos.blockToSectionCoord(position.getX());
        int chunkZ = SectionPos.blockToSectionCoord(position.getZ());
        return state.active && level == state.chunkLevel && chunkX == state.chunkX && chunkZ == state.chunkZ
                ? state.chunk : null;
    }

    public static void putChunk(Level level, BlockPos position, ChunkAccess chunk) {
        State state = STATE.get();
        if (!state.active) return;
        state.chunkLevel = level;
        state.chunkX = SectionPos.blockToSectionCoord(position.getX());
        state.chunkZ = SectionPos.blockToSectionCoord(position.getZ());
        state.chunk = chunk;
    }

    /**
     * Biomes are matched on quart coordinates (block >> 2) by a linear scan of at most 32 entries.
     * The chunk is never loaded here: it comes from the column cache or from `getChunkNow`, and an
     * unloaded chunk yields null. That null is also cached, so later lookups for the same quart in
     * this column return null too.
     */
    public static Holder<Biome> getLoadedBiome(ServerLevel level, BlockPos position) {
        State state = STATE.get();
        int quartX = QuartPos.fromBlock(position.getX());
        int quartY = QuartPos.fromBlock(position.getY());
        int quartZ = QuartPos.fromBlock(position.getZ());

        if (state.active) {
            // A different level invalidates all cached biomes by resetting the count; the arrays
            // themselves are left as they are.
            if (state.biomeLevel != level) {
                state.biomeLevel = level;
                state.biomeCount = 0;
            }
            for (int index = 0; index < state.biomeCount; index++) {
                if (state.biomeX[index] == quartX && state.biomeY[index] == quartY
                        && state.biomeZ[index] == quartZ) {
                    return state.biomes[index];
                }
            }
        }

        // Prefer the cached column chunk, otherwise read only an already loaded chunk.
        ChunkAccess cachedChunk = getChunk(level, position);
        // `getChunk` returns null while inactive, so inactive calls always go through
        // `getChunkNow`.
        ChunkAccess loadedChunk = cachedChunk != null
                ? cachedChunk
                : level.getChunkSource().getChunkNow(
                        SectionPos.blockToSectionCoord(position.getX()),
                        SectionPos.blockToSectionCoord(position.getZ()));
        Holder<Biome> biome = loadedChunk == null
                ? null : loadedChunk.getNoiseBiome(quartX, quartY, quartZ);

        // Only the first 32 distinct quarts per column are remembered; later ones are resolved on
        // every call.
        if (state.active && state.biomeCount < MAXIMUM_BIOME_RESULTS) {
            int index = state.biomeCount++;
            state.biomeX[index] = quartX;
            state.biomeY[index] = quartY;
            state.biomeZ[index] = quartZ;
            state.biomes[index] = biome;
        }
        return biome;
    }

    /**
     * Single-slot cache matched by identity of both the chunk and the attachment supplier object.
     */
    public static Object getFireData(ChunkAccess chunk, Supplier<?> attachment) {
        State state = STATE.get();
        return state.active && chunk == state.fireChunk && attachment == state.fireAttachment
                ? state.fireValue
                : null;
    }

    public static void putFireData(ChunkAccess chunk, Supplier<?> attachment, Object value) {
        State state = STATE.get();
        if (!state.active) return;
        state.fireChunk = chunk;
        state.fireAttachment = attachment;
        state.fireValue = value;
    }

    public static boolean isActive() {
        return STATE.get().active;
    }

    /**
     * Per-thread mutable state. The single-slot caches (height, chunk, fire) are valid only while
     * their level or key fields match.
     */
    private static final class State {
        private final Map<FbmKey, Float> fbm = new HashMap<>(16);
        private final Map<Integer, Float> seasons = new HashMap<>(4);
        private final int[] biomeX = new int[MAXIMUM_BIOME_RESULTS];
        private final int[] biomeY = new int[MAXIMUM_BIOME_RESULTS];
        private final int[] biomeZ = new int[MAXIMUM_BIOME_RESULTS];
        private final Holder<Biome>[] biomes = new Holder[MAXIMUM_BIOME_RESULTS];
        private boolean active;
        private long fbmLookups;
        private long fbmHits;
        private long fbmMisses;
        private long fbmWrites;
        private int fbmMaximumSize;
        private Level heightLevel;
        private Heightmap.Types heightType;
        private int heightX;
        private int heightZ;
        private Integer height;
        private Level seasonLevel;
        private Level chunkLevel;
        private int chunkX;
        private int chunkZ;
        private ChunkAccess chunk;
        private ServerLevel biomeLevel;
        private int biomeCount;
        private ChunkAccess fireChunk;
        private Supplier<?> fireAttachment;
        private Object fireValue;

        /**
         * Nulling the level and key fields is enough to make every single-slot lookup with a
         * non-null level miss, so the coordinate fields are left stale. The FBM counters and
         * `active` are intentionally untouched.
         */
        private void clear() {
            fbm.clear();
            seasons.clear();
            height = null;
            heightLevel = null;
            heightType = null;
            seasonLevel = null;
            chunkLevel = null;
            chunk = null;
            biomeLevel = null;
            biomeCount = 0;
            fireChunk = null;
            fireAttachment = null;
            fireValue = null;
        }
    }

    public record FbmStats(long lookups, long hits, long misses, long writes, int maximumSize) {
    }

    /**
     * Doubles and floats are stored as raw bits, so equality is bitwise: -0.0 and 0.0 differ, and
     * NaNs match only with identical bits. The noise object is compared by identity, consistent
     * with the `identityHashCode` used in `hashCode`.
     */
    private record FbmKey(Object noise, long x, long y, long z, int octaves,
                          int lacunarity, int gain, int amplitude) {
        private FbmKey(Object noise, Vec3 vector, int octaves, float lacunarity,
                       float gain, float amplitude) {
            this(
                    noise,
                    Double.doubleToRawLongBits(vector.x),
                    Double.doubleToRawLongBits(vector.y),
                    Double.doubleToRawLongBits(vector.z),
                    octaves,
                    Float.floatToRawIntBits(lacunarity),
                    Float.floatToRawIntBits(gain),
                    Float.floatToRawIntBits(amplitude));
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof FbmKey key
                    && noise == key.noise
                    && octaves == key.octaves
                    && x == key.x
                    && y == key.y
                    && z == key.z
                    && lacunarity == key.lacunarity
                    && gain == key.gain
                    && amplitude == key.amplitude;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(noise);
            result = 31 * result + Long.hashCode(x);
            result = 31 * result + Long.hashCode(y);
            result = 31 * result + Long.hashCode(z);
            result = 31 * result + octaves;
            result = 31 * result + lacunarity;
            result = 31 * result + gain;
            return 31 * result + amplitude;
        }
    }

    private PrecipitationColumnContext() {
    }
}
