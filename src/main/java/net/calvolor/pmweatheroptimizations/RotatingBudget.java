/*
 * Caps allowed attempts per tick and rotates which attempts pass, using the previous tick's
 * attempt count. For example, with 10 attempts last tick and 3 allowed per tick, tick 5 gives
 * start = 15 mod 10 = 5, so attempt indices 5, 6 and 7 pass; tick 6 gives start 8, so indices 8, 9
 * and 0 pass. If last tick had no more attempts than the limit, the first ones pass. A limit of
 * zero or less denies everything.
 */
package net.calvolor.pmweatheroptimizations;

public final class RotatingBudget {
    private long tick = Long.MIN_VALUE;
    private int previousAttempts;
    private int attempts;
    private int allowed;
    private int start;

    public boolean allow(long currentTick, int attemptsPerTick) {
        if (tick != currentTick) {
            previousAttempts = attempts;
            attempts = 0;
            allowed = 0;
            tick = currentTick;
            // Shifting the start by tick × limit spreads the allowed window over last tick's
            // attempt indices, so attempts later in the order also get turns.
            start = previousAttempts == 0
                    ? 0
                    : Math.floorMod(currentTick * attemptsPerTick,
                    previousAttempts);
        }

        int attemptIndex = attempts++;
        if (attemptsPerTick <= 0 || allowed >= attemptsPerTick) {
            return false;
        }
        // The offset is the attempt's position relative to `start`, wrapped modulo last tick's
        // count. The `allowed` check above still caps passes when this tick has more attempts than
        // last tick.
        int offset = previousAttempts <= attemptsPerTick
                ? attemptIndex
                : Math.floorMod(attemptIndex - start, previousAttempts);
        if (offset >= attemptsPerTick) {
            return false;
        }
        allowed++;
        return true;
    }
}
