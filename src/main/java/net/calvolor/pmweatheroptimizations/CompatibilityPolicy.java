/*
 * Rations wind logger refreshes per level: each logger falls due every 10 ticks at an offset set
 * by its phase key, at most refreshLimit due loggers refresh in one tick, and loggers held back go
 * in order of when their wait began. Levels and loggers sit in weak maps so they can be collected;
 * the wind state is static while EAS refresh tracking belongs to each instance.
 */
package net.calvolor.pmweatheroptimizations;

import java.util.Map;
import java.util.WeakHashMap;

public final class CompatibilityPolicy {
    private static final int WIND_LOGGER_INTERVAL = 10;
    private static final Map<Object, WindLevelBudget> WIND_LOGGER_BUDGETS = new WeakHashMap<>();

    private final Map<Object, Long> easRefreshTicks = new WeakHashMap<>();

    public static boolean windLoggerRefreshDue(
        Object level,
        Object logger,
        long tick,
        int phaseKey,
        int refreshLimit
    ) {
        // The refresh count resets when the level first sees a new tick.
        WindLevelBudget budget = WIND_LOGGER_BUDGETS.computeIfAbsent(level, ignored -> new WindLevelBudget());
        if (budget.tick != tick) {
            budget.tick = tick;
            budget.refreshes = 0;
        }

        WindLoggerSchedule schedule = budget.loggers.computeIfAbsent(logger, ignored -> new WindLoggerSchedule());
        // Repeat calls for one logger in the same tick return the earlier answer without spending
        // budget.
        if (schedule.checkedTick == tick) {
            return schedule.refreshedTick == tick;
        }

        // Overflow is carried forward only through consecutive call sites. Missing server ticks do not add
        // imaginary call-site work to an otherwise empty budget.
        if (schedule.checkedTick < tick - 1L) {
            schedule.deferredSince = Long.MIN_VALUE;
        }

        schedule.checkedTick = tick;
        if (schedule.nextTick == Long.MIN_VALUE) {
            // Aligns the first due tick so tick + phaseKey is a multiple of 10: at tick 103 with
            // key 4, floorMod(-107, 10) = 3 gives tick 106.
            schedule.nextTick = tick + Math.floorMod(-tick - phaseKey, WIND_LOGGER_INTERVAL);
        }
        if (tick < schedule.nextTick) {
            return false;
        }

        long oldestDeferredTick = budget.oldestDeferredTick();
        // A due logger that is not yet waiting yields to any logger already waiting and starts its
        // own wait this tick.
        if (schedule.deferredSince == Long.MIN_VALUE && oldestDeferredTick != Long.MAX_VALUE) {
            schedule.deferredSince = tick;
            return false;
        }
        // It keeps waiting while an earlier wait is pending or the tick's budget is spent, holding
        // its original start.
        if (schedule.deferredSince > oldestDeferredTick || budget.refreshes >= refreshLimit) {
            if (schedule.deferredSince == Long.MIN_VALUE) {
                schedule.deferredSince = tick;
            }
            return false;
        }

        budget.refreshes++;
        schedule.deferredSince = Long.MIN_VALUE;
        schedule.nextTick = tick + WIND_LOGGER_INTERVAL;
        schedule.refreshedTick = tick;
        return true;
    }

    public static int windLoggerTimeOffset(int phaseKey, int interval) {
        if (interval < 1) {
            throw new IllegalArgumentException("interval must be positive");
        }
        return Math.floorMod(phaseKey, interval);
    }

    /**
     * True the first time a level is seen in a given tick; a second call with the same tick
     * returns false.
     */
    public boolean firstEasRefresh(Object level, long tick) {
        Long previous = easRefreshTicks.put(level, tick);
        return previous == null || previous != tick;
    }

    private static final class WindLevelBudget {
        private final Map<Object, WindLoggerSchedule> loggers = new WeakHashMap<>();
        private long tick = Long.MIN_VALUE;
        private int refreshes;

        private long oldestDeferredTick() {
            long oldest = Long.MAX_VALUE;
            for (WindLoggerSchedule schedule : loggers.values()) {
                // Only loggers checked this tick or the last count, so a wait left by a logger
                // that stopped calling does not block others.
                if (schedule.checkedTick >= tick - 1L && schedule.deferredSince != Long.MIN_VALUE) {
                    oldest = Math.min(oldest, schedule.deferredSince);
                }
            }
            return oldest;
        }
    }

    private static final class WindLoggerSchedule {
        private long nextTick = Long.MIN_VALUE;
        private long checkedTick = Long.MIN_VALUE;
        private long refreshedTick = Long.MIN_VALUE;
        private long deferredSince = Long.MIN_VALUE;
    }
}
