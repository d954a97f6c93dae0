/*
 * Memoizes a boolean rain result per server level and exact block position within one epoch, where
 * the epoch is derived from the server tick count. `useCached` is meant to run before the real
 * query: on a hit it sets the callback's return value and reports true. `store` records the real
 * result afterwards. Entries live in a `TickCache`, so all of them vanish when the epoch changes.
 * Lookup, hit, miss and write counts are kept for `serverStats`.
 */
package net.calvolor.pmweatheroptimizations;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class RainQueryCache {
    /**
     * One shared instance for all server levels; the level is part of each key.
     */
    private static final RainQueryCache SERVER_CACHE = new RainQueryCache(16384);
    private final TickCache<Boolean> values;
    private long lookups;
    private long hits;
    private long misses;
    private long writes;
    private int maximumSize;

    public RainQueryCache(int capacity) {
        values = new TickCache<>(capacity);
    }

    /**
     * Every call counts one lookup plus exactly one hit or one miss.
     */
    public Boolean get(Object level, long epoch, BlockPos position) {
        lookups++;
        Boolean value = values.get(key(level, epoch, position));
        if (value == null) {
            misses++;
        } else {
            hits++;
        }
        return value;
    }

    public void put(Object level, long epoch, BlockPos position, boolean result) {
        // `TickCache.put` refuses new keys once full, so `writes` and `maximumSize` count only
        // accepted entries.
        if (values.put(key(level, epoch, position), result)) {
            writes++;
            maximumSize = Math.max(maximumSize, values.size());
        }
    }

    public Stats stats() {
        return new Stats(lookups, hits, misses, writes, maximumSize);
    }

    /**
     * True means the callback already carries the cached result. False, including for client
     * levels or when disabled, means the caller must compute the result.
     */
    public static boolean useCached(Level level, BlockPos position,
            CallbackInfoReturnable<Boolean> callback) {
        if (level instanceof ServerLevel serverLevel) {
            if (OptimizationState.isEnabled() && ServerConfig.RAIN_QUERY_CACHE_ENABLED.get()) {
                Boolean cached = SERVER_CACHE.get(level, OptimizationState.epoch(serverLevel.getServer().getTickCount()), position);
                if (cached == null) {
                    return false;
                }
                callback.setReturnValue(cached);
                return true;
            }
        }
        return false;
    }

    public static void store(Level level, BlockPos position,
            CallbackInfoReturnable<Boolean> callback) {
        if (level instanceof ServerLevel serverLevel) {
            // A null return value is skipped because `put` takes a primitive boolean and unboxing
            // null would throw.
            if (OptimizationState.isEnabled() && ServerConfig.RAIN_QUERY_CACHE_ENABLED.get() && callback.getReturnValue() != null) {
                SERVER_CACHE.put(level, OptimizationState.epoch(serverLevel.getServer().getTickCount()), position, callback.getReturnValue());
            }
        }
    }

    public static Stats serverStats() {
        return SERVER_CACHE.stats();
    }

    /**
     * Block x and z fill the cell fields directly (one cell per block) and y fills the band, so
     * only the exact same block matches. Flags and advance are fixed at zero.
     */
    private static TickCache.Key key(Object level, long epoch, BlockPos position) {
        return new TickCache.Key(
                level,
                epoch,
                position.getX(),
                position.getZ(),
                position.getY(),
                0,
                0
        );
    }

    public record Stats(long lookups, long hits, long misses, long writes, int maximumSize) {
    }
}
