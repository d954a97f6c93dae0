/*
 * Bounded, per-instance memo of precipitation samples, keyed by handler, exact position, level,
 * radar, ticks advance, ground height and two skip flags. The instance works only between `begin`
 * and `end`, and both calls empty it. The static server helpers route to one instance per thread.
 * A separate thread-local slot carries a captured ground height from one call to a later one
 * within the same sample, and `clearServerSample` or either server attempt call discards it.
 */
package net.calvolor.pmweatheroptimizations;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PrecipitationSampleCache<V> {
    /**
     * Cap on entries per attempt; new keys beyond it are not stored.
     */
    private static final int MAXIMUM_SAMPLES = 32;
    private static final ThreadLocal<PrecipitationSampleCache<ThermodynamicEngine.AtmosphericDataPoint>> SERVER =
            ThreadLocal.withInitial(PrecipitationSampleCache::new);
    /**
     * Wrapping the height lets a captured null be told apart from no capture at all.
     */
    private static final ThreadLocal<GroundHeight> SERVER_GROUND_HEIGHT = new ThreadLocal<>();
    private final Map<Key, V> values = new HashMap<>(16);
    private boolean active;

    public void begin() {
        active = true;
        values.clear();
    }

    public void end() {
        active = false;
        values.clear();
    }

    /**
     * Returns null when inactive or on a miss, so a stored null value cannot be distinguished from
     * a missing one.
     */
    public V get(Object handler, Vec3 position, Object level,
                 Object radar, int ticksAdvance, Integer groundHeight,
                 boolean skipWildfires, boolean skipSevereWeather) {
        return active
                ? values.get(new Key(handler, position, level, radar, ticksAdvance, groundHeight,
                skipWildfires, skipSevereWeather))
                : null;
    }

    public void put(Object handler, Vec3 position, Object level,
                    Object radar, int ticksAdvance, Integer groundHeight,
                    boolean skipWildfires, boolean skipSevereWeather, V value) {
        if (!active) return;
        Key key = new Key(handler, position, level, radar, ticksAdvance, groundHeight,
                skipWildfires, skipSevereWeather);
        // When full, existing keys may still be overwritten, but new keys are dropped.
        if (values.size() < MAXIMUM_SAMPLES || values.containsKey(key)) values.put(key, value);
    }

    /**
     * Starting an attempt also clears any ground height captured before it.
     */
    public static void beginServerAttempt() {
        SERVER.get().begin();
        SERVER_GROUND_HEIGHT.remove();
    }

    public static void endServerAttempt() {
        SERVER.get().end();
        SERVER_GROUND_HEIGHT.remove();
    }

    public static void captureServerGroundHeight(Integer groundHeight) {
        SERVER_GROUND_HEIGHT.set(new GroundHeight(groundHeight));
    }

    /**
     * A captured value wins even when it is null; the argument is used only when nothing was
     * captured. For example, a captured 64 returns 64 for any argument, a captured null returns
     * null, and no capture returns the argument.
     */
    public static Integer serverGroundHeight(Integer groundHeight) {
        GroundHeight value = SERVER_GROUND_HEIGHT.get();
        return value == null ? groundHeight : value.value();
    }

    public static void clearServerSample() {
        SERVER_GROUND_HEIGHT.remove();
    }

    public static ThermodynamicEngine.AtmosphericDataPoint serverGet(
            WeatherHandler handler, Vec3 position, Level level,
            RadarBlockEntity nearestRadar, int ticksAdvance, Integer groundHeight,
            boolean skipWildfires, boolean skipSevereWeather) {
        return SERVER.get().get(handler, position, level, nearestRadar, ticksAdvance, groundHeight,
                skipWildfires, skipSevereWeather);
    }

    public static void serverPut(
            WeatherHandler handler, Vec3 position, Level level,
            RadarBlockEntity nearestRadar, int ticksAdvance, Integer groundHeight,
            boolean skipWildfires, boolean skipSevereWeather,
            ThermodynamicEngine.AtmosphericDataPoint value) {
        SERVER.get().put(handler, position, level, nearestRadar, ticksAdvance, groundHeight,
                skipWildfires, skipSevereWeather, value);
    }

    private record GroundHeight(Integer value) {
    }

    /**
     * Position components are kept as raw double bits for exact matching. Handler, level and radar
     * compare by identity, while the ground height compares with `Objects.equals`, so two
     * separately boxed 64s match.
     */
    private record Key(Object handler, long x, long y, long z, Object level, Object radar,
                       int ticksAdvance, Integer groundHeight,
                       boolean skipWildfires, boolean skipSevereWeather) {
        private Key(Object handler, Vec3 position, Object level, Object radar,
                    int ticksAdvance, Integer groundHeight, boolean skipWildfires,
                    boolean skipSevereWeather) {
            this(handler, Double.doubleToRawLongBits(position.x), Double.doubleToRawLongBits(position.y),
                    Double.doubleToRawLongBits(position.z), level, radar, ticksAdvance, groundHeight,
                    skipWildfires, skipSevereWeather);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Key key
                    && handler == key.handler
                    && level == key.level
                    && radar == key.radar
                    && x == key.x && y == key.y && z == key.z
                    && ticksAdvance == key.ticksAdvance
                    && skipWildfires == key.skipWildfires
                    && skipSevereWeather == key.skipSevereWeather
                    && Objects.equals(groundHeight, key.groundHeight);
        }

        @Override
        public int hashCode() {
            // Identity hashes mirror the identity comparisons in `equals`, keeping the hash
            // consistent with equality.
            int result = System.identityHashCode(handler);
            result = 31 * result + Long.hashCode(x);
            result = 31 * result + Long.hashCode(y);
            result = 31 * result + Long.hashCode(z);
            result = 31 * result + System.identityHashCode(level);
            result = 31 * result + System.identityHashCode(radar);
            result = 31 * result + ticksAdvance;
            result = 31 * result + Objects.hashCode(groundHeight);
            result = 31 * result + Boolean.hashCode(skipWildfires);
            return 31 * result + Boolean.hashCode(skipSevereWeather);
        }
    }

}
