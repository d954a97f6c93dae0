/*
 * Caches one float per chunk key for each level, valid for a single epoch: the first get or put
 * with a different epoch clears that level's entries. NaN marks a missing value, and once a level
 * holds maximumSize entries, put rejects new keys with false while still updating existing ones.
 */
package net.calvolor.pmweatheroptimizations;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

public final class FireIntensityCache {
    private final Map<Object, LevelEntries> levels = new WeakHashMap<>();
    private final int maximumSize;

    public FireIntensityCache(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
    }

    public float get(Object level, long epoch, long chunkKey) {
        LevelEntries entries = levels.get(level);
        if (entries == null) {
            return Float.NaN;
        }
        // Rotating on reads means a value from an earlier epoch is never returned.
        entries.rotate(epoch);
        return entries.values.get(chunkKey);
    }

    public boolean put(Object level, long epoch, long chunkKey, float value) {
        LevelEntries entries = levels.computeIfAbsent(level, ignored -> new LevelEntries(epoch));
        entries.rotate(epoch);
        if (entries.values.size() >= maximumSize && !entries.values.containsKey(chunkKey)) {
            return false;
        }
        entries.values.put(chunkKey, value);
        return true;
    }

    private static final class LevelEntries {
        private final Long2FloatOpenHashMap values = new Long2FloatOpenHashMap();
        private long epoch;

        private LevelEntries(long epoch) {
            this.epoch = epoch;
            // Absent keys read as NaN, so a stored NaN cannot be told from a miss.
            values.defaultReturnValue(Float.NaN);
        }

        private void rotate(long currentEpoch) {
            if (epoch == currentEpoch) {
                return;
            }
            values.clear();
            epoch = currentEpoch;
        }
    }
}
