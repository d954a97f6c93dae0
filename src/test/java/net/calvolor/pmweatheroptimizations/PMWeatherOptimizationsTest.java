/*
 * Exercises the mod's startup and its pmw-optimizations command tree through TestGame. It covers
 * config registration and how ServerStartingEvent and ServerStoppingEvent start and stop the
 * thermodynamic workers. It also covers the permission level of on and off, and the feedback lines
 * of the status and toggle subcommands. OptimizationState and the config outlive each test, so
 * every test that reads them begins with TestGame.start, which resets the config to its defaults.
 * Workers are found by thread name prefix among all live threads. workersStop polls because
 * interrupted threads end some time after the interrupt.
 */
package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.protomanly.pmweather.weather.ThermodynamicEngine;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

import org.junit.jupiter.api.Test;

class PMWeatherOptimizationsTest {
    @Test
    void loadingRegistersTheServerConfigUnderItsFileName() {
        // Compares with ModConfig equality: SERVER type, this spec and this file name must all
        // match the loaded mod's one config.
        assertEquals(List.of(new ModConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, "pmweather-optimizations-server.toml")),
            TestGame.MODS.get(0).getConfigs());
    }

    @Test
    void serverStartResetsTogglesAndRunsWorkersOnlyWithAllThreeFlags() throws Exception {
        TestGame.start();
        // The master switch is turned off before start, so the assertion below shows that start
        // turns it back on.
        TestGame.run("pmw-optimizations off");
        ServerConfig.THERMODYNAMIC_OPTIMIZATION_ENABLED.set(true);
        ServerConfig.EXPERIMENTAL_MULTITHREADING_ENABLED.set(true);
        // With all three flags on (master, thermodynamic and multithreading), start launches the
        // workers.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        assertTrue(OptimizationState.isEnabled());
        assertTrue(OptimizationState.isMultithreadEnabled());
        assertTrue(workersRunning());

        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        assertTrue(workersStop());
        // This command is undone by the next start, which takes the thermodynamic toggle from the
        // config value set above.
        TestGame.run("pmw-optimizations thermodynamic off");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        assertTrue(OptimizationState.isThermodynamicEnabled());
        // With multithreading off in the config, a start leaves no workers running.
        ServerConfig.EXPERIMENTAL_MULTITHREADING_ENABLED.set(false);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        assertTrue(workersStop());
    }

    @Test
    void onAndOffNeedPermissionLevelTwo() throws Exception {
        TestGame.start();
        // Level 2 suffices; right after start the master switch is already on.
        assertEquals(List.of("PMWeather optimizations were already ON"), TestGame.run("pmw-optimizations on", 2));
        assertEquals(List.of("PMWeather optimizations are now OFF"), TestGame.run("pmw-optimizations off", 2));
        assertFalse(OptimizationState.isEnabled());
        // At level 1 the command fails to parse and throws, and the switch stays off.
        assertThrows(CommandSyntaxException.class, () -> TestGame.run("pmw-optimizations on", 1));
        assertFalse(OptimizationState.isEnabled());
    }

    @Test
    void statusSendsFourLines() throws Exception {
        TestGame.start();
        // All three values differ from the defaults of 16 and ON, so the third status line below
        // must reflect the config.
        ServerConfig.PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK.set(5);
        ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.set(false);
        ServerConfig.PRECIPITATION_TEMPERATURE_PATH_ENABLED.set(true);
        ServerConfig.WIND_EXPOSURE_SHORT_CIRCUIT_ENABLED.set(false);
        List<String> lines = TestGame.run("pmw-optimizations status");
        assertEquals(4, lines.size());
        assertEquals("PMWeather optimizations requested: ON; effective: ON", lines.get(0));
        assertTrue(lines.get(1).matches("rain-cache lookups=\\d+ hits=\\d+ misses=\\d+ writes=\\d+ maxSize=\\d+"), lines.get(1));
        assertEquals("precipitationAttempts=5 columnReuse=OFF temperaturePath=ON windExposureShortCircuit=OFF", lines.get(2));
        assertTrue(lines.get(3).matches("fbm-cache lookups=\\d+ hits=\\d+ misses=\\d+ writes=\\d+ maxSize=\\d+"), lines.get(3));
    }

    @Test
    void thermodynamicToggleFollowsTheMasterSwitch() throws Exception {
        TestGame.start();
        assertEquals(List.of("Thermodynamic optimizations are now ON"), TestGame.run("pmw-optimizations thermodynamic on"));
        assertEquals(List.of("Thermodynamic optimizations were already ON"), TestGame.run("pmw-optimizations thermodynamic on"));
        // With the master switch off, the thermodynamic toggle stays requested but is not
        // effective.
        TestGame.run("pmw-optimizations off");
        assertEquals(List.of("Thermodynamic optimizations requested: ON; effective: OFF"),
            TestGame.run("pmw-optimizations thermodynamic status"));
        assertEquals(List.of("Thermodynamic optimizations are now OFF"), TestGame.run("pmw-optimizations thermodynamic off"));
    }

    @Test
    void multithreadToggleRunsTheWorkersAndReportsTheirCounts() throws Exception {
        ServerLevel level = TestGame.start().overworld();
        TestGame.run("pmw-optimizations thermodynamic on");
        assertEquals(List.of("Multithreaded thermodynamics are now ON"),
            TestGame.run("pmw-optimizations thermodynamic multithread on"));
        assertTrue(workersRunning());
        long submitted = submitted();
        // One sample in a loaded chunk is handed to the workers.
        ThermodynamicEngine.samplePoint(TestGame.weather(level), new Vec3(8.5D, 65.5D, 8.5D), level, null, 0, null, true, true);
        assertEquals(submitted + 1, submitted());
        assertEquals("Multithreaded thermodynamics requested: ON; effective: ON",
            TestGame.run("pmw-optimizations thermodynamic multithread status").get(0));
        assertEquals(List.of("Multithreaded thermodynamics are now OFF"),
            TestGame.run("pmw-optimizations thermodynamic multithread off"));
        assertTrue(workersStop());
        assertEquals("Multithreaded thermodynamics requested: OFF; effective: OFF",
            TestGame.run("pmw-optimizations thermodynamic multithread status").get(0));
    }

    /**
     * The submitted count from the second line of the multithread status.
     */
    private static long submitted() throws Exception {
        String workers = TestGame.run("pmw-optimizations thermodynamic multithread status").get(1);
        // Keeps only the digits after "submitted="; a line of any other shape makes parseLong
        // throw.
        return Long.parseLong(workers.replaceFirst("^workers submitted=(\\d+) completed=.*$", "$1"));
    }

    static boolean workersRunning() {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().startsWith("pmweatheroptimizations-thermodynamics-"));
    }

    /**
     * Stopped workers end soon after they are interrupted.
     */
    static boolean workersStop() throws InterruptedException {
        // Waits up to 250 × 20 ms = 5 seconds before giving up.
        for (int attempt = 0; attempt < 250 && workersRunning(); attempt++) {
            Thread.sleep(20);
        }
        return !workersRunning();
    }
}
