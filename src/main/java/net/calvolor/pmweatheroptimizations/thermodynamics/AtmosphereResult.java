/*
 * Output of one `ThermodynamicMath.calculate` call; both temperatures and the dewpoint are in
 * degrees Celsius.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

public record AtmosphereResult(
        float temperature,
        float dewpoint,
        float pressure,
        float virtualTemperature
) {
}
