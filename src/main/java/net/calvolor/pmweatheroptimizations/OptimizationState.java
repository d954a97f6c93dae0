/*
 * Holds the global switches: a master flag plus thermodynamic and multithread requests, where
 * thermodynamic takes effect only under the master flag and multithread only when thermodynamic is
 * effective. Every change that alters a flag, and every reset, increments generation, so epoch
 * values derived from it differ after any switch.
 */
package net.calvolor.pmweatheroptimizations;

public final class OptimizationState {
    private static boolean enabled = true;
    private static boolean thermodynamicEnabled;
    private static boolean multithreadEnabled;
    private static long generation;

    public static boolean isEnabled() {
        return enabled;
    }

    public static long generation() {
        return generation;
    }

    public static boolean isThermodynamicEnabled() {
        return enabled && thermodynamicEnabled;
    }

    public static boolean isThermodynamicRequested() {
        return thermodynamicEnabled;
    }

    public static boolean isMultithreadRequested() {
        return multithreadEnabled;
    }

    public static boolean isMultithreadEnabled() {
        return isThermodynamicEnabled() && multithreadEnabled;
    }

    public static long epoch(long tick) {
        // Mixes the switch generation into a tick value: tick 10 at generation 2 gives 312.
        return tick * 31L + generation;
    }

    public static boolean setEnabled(boolean value) {
        if (enabled == value) {
            // An unchanged value leaves generation alone and reports false, which the commands
            // show as "were already".
            return false;
        }
        enabled = value;
        generation++;
        return true;
    }

    public static void resetForServerStart() {
        resetForServerStart(false, false);
    }

    public static boolean setThermodynamicEnabled(boolean value) {
        if (thermodynamicEnabled == value) {
            return false;
        }
        thermodynamicEnabled = value;
        generation++;
        return true;
    }

    public static boolean setMultithreadEnabled(boolean value) {
        if (multithreadEnabled == value) {
            return false;
        }
        multithreadEnabled = value;
        generation++;
        return true;
    }

    public static void resetForServerStart(boolean thermodynamicDefault, boolean multithreadDefault) {
        enabled = true;
        thermodynamicEnabled = thermodynamicDefault;
        multithreadEnabled = multithreadDefault;
        // Increments even if every flag already matched, so each server start begins a new
        // generation.
        generation++;
    }

    private OptimizationState() {}
}
