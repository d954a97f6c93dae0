/*
 * Bounded map that holds entries for one epoch at a time: any `get` or `put` whose key carries a
 * different epoch first discards every entry. When full it rejects new keys rather than evicting
 * old ones. Keys match level and context by identity plus exact integer fields. `cell` converts a
 * coordinate into a block-grid index for building keys.
 */
package net.calvolor.pmweatheroptimizations;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class TickCache<V> {
    private final Map<Key, V> values;
    private final int maximumSize;
    /**
     * `Long.MIN_VALUE` marks "no epoch yet", so the first key's epoch triggers a rotation on an
     * already empty map.
     */
    private long epoch = Long.MIN_VALUE;

    public TickCache(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
        values = new HashMap<>(maximumSize);
    }

    /**
     * Even a read rotates, so a lookup with any other epoch, older or newer, empties the cache.
     */
    public V get(Key key) {
        rotate(key.epoch);
        return values.get(key);
    }

    /**
     * Returns false only when the map is full and the key is new; replacing an existing key always
     * succeeds.
     */
    public boolean put(Key key, V value) {
        rotate(key.epoch);
        if (values.size() >= maximumSize && !values.containsKey(key)) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public int size() {
        return values.size();
    }

    /**
     * Resetting the epoch as well means the next key of any epoch rotates.
     */
    public void clear() {
        values.clear();
        epoch = Long.MIN_VALUE;
    }

    private void rotate(long newEpoch) {
        if (epoch == newEpoch) {
            return;
        }
        values.clear();
        epoch = newEpoch;
    }

    /**
     * Floors before dividing so negative coordinates land in the correct cell. For example, -0.5
     * with 16 blocks gives floor -1 and then cell -1, while 33.9 gives 33 and then cell 2.
     * `blocks` of zero throws `ArithmeticException`.
     */
    public static int cell(double value, int blocks) {
        return Math.floorDiv((int) Math.floor(value), blocks);
    }

    /**
     * Level and context are compared by identity and hashed with `identityHashCode`, so only the
     * same objects match. Level must be non-null, while context may be null.
     */
    public static final class Key {
        private final Object level;
        private final Object context;
        private final long epoch;
        private final int xCell;
        private final int zCell;
        private final int yBand;
        private final int flags;
        private final int advance;

        public Key(Object level, long epoch, int xCell, int zCell,
                   int yBand, int flags, int advance) {
            this(level, null, epoch, xCell, zCell, yBand, flags, advance);
        }

        public Key(Object level, Object context, long epoch, int xCell,
                   int zCell, int yBand, int flags, int advance) {
            this.level = Objects.requireNonNull(level);
            this.context = context;
            this.epoch = epoch;
            this.xCell = xCell;
            this.zCell = zCell;
            this.yBand = yBand;
            this.flags = flags;
            this.advance = advance;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Key key)) return false;
            return level == key.level && context == key.context
                    && epoch == key.epoch && xCell == key.xCell
                    && zCell == key.zCell && yBand == key.yBand
                    && flags == key.flags && advance == key.advance;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(level);
            result = 31 * result + System.identityHashCode(context);
            result = 31 * result + Long.hashCode(epoch);
            result = 31 * result + xCell;
            result = 31 * result + zCell;
            result = 31 * result + yBand;
            result = 31 * result + flags;
            return 31 * result + advance;
        }
    }
}
