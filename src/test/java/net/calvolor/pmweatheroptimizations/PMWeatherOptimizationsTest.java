package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;
import net.calvolor.pmweatheroptimizations.thermodynamics.ThermodynamicSnapshots;
import net.calvolor.pmweatheroptimizations.thermodynamics.ThermodynamicWorker;

import org.junit.jupiter.api.Test;

class PMWeatherOptimizationsTest {
    @Test
    void loadingRegistersTheServerConfigAndTheCommandListener() throws Exception {
        assertEquals(1, TestGame.MODS.size());
        assertEquals(PMWeatherOptimizations.MOD_ID, TestGame.MODS.get(0).getModId());
        assertEquals(List.of(new ModConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, "pmweather-optimizations-server.toml")),
            TestGame.MODS.get(0).getConfigs());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertEquals(1, dispatcher.execute("pmw-optimizations thermodynamic status", new CommandSourceStack(2, line -> {})));
    }

    @Test
    void serverStartResetsTogglesAndRunsWorkersOnlyWithAllThreeFlags() throws Exception {
        MinecraftServer server = TestGame.start();
        TestGame.run("pmw-optimizations off");
        ServerConfig.THERMODYNAMIC_OPTIMIZATION_ENABLED.set(true);
        ServerConfig.EXPERIMENTAL_MULTITHREADING_ENABLED.set(true);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        assertTrue(OptimizationState.isEnabled());
        assertTrue(OptimizationState.isMultithreadEnabled());
        assertTrue(workersRunning());

        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        assertTrue(workersStop());
        TestGame.run("pmw-optimizations thermodynamic off");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        assertTrue(OptimizationState.isThermodynamicEnabled());
        ServerConfig.EXPERIMENTAL_MULTITHREADING_ENABLED.set(false);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        assertTrue(workersStop());
    }

    @Test
    void onAndOffNeedPermissionLevelTwo() throws Exception {
        TestGame.start();
        assertEquals(List.of("PMWeather optimizations were already ON"), TestGame.run("pmw-optimizations on", 2));
        assertEquals(List.of("PMWeather optimizations are now OFF"), TestGame.run("pmw-optimizations off", 2));
        assertFalse(OptimizationState.isEnabled());
        assertThrows(CommandSyntaxException.class, () -> TestGame.run("pmw-optimizations on", 1));
        assertFalse(OptimizationState.isEnabled());
    }

    @Test
    void statusSendsFourLines() throws Exception {
        TestGame.start();
        List<String> lines = TestGame.run("pmw-optimizations status");
        assertEquals(4, lines.size());
        assertEquals("PMWeather optimizations requested: ON; effective: ON", lines.get(0));
        assertTrue(lines.get(1).matches("rain-cache lookups=\\d+ hits=\\d+ misses=\\d+ writes=\\d+ maxSize=\\d+"), lines.get(1));
        assertEquals("precipitationAttempts=16 columnReuse=ON temperaturePath=ON windExposureShortCircuit=ON", lines.get(2));
        assertTrue(lines.get(3).matches("fbm-cache lookups=\\d+ hits=\\d+ misses=\\d+ writes=\\d+ maxSize=\\d+"), lines.get(3));
    }

    @Test
    void thermodynamicToggleFollowsTheMasterSwitch() throws Exception {
        TestGame.start();
        assertEquals(List.of("Thermodynamic optimizations are now ON"), TestGame.run("pmw-optimizations thermodynamic on"));
        assertEquals(List.of("Thermodynamic optimizations were already ON"), TestGame.run("pmw-optimizations thermodynamic on"));
        TestGame.run("pmw-optimizations off");
        assertEquals(List.of("Thermodynamic optimizations requested: ON; effective: OFF"),
            TestGame.run("pmw-optimizations thermodynamic status"));
        assertEquals(List.of("Thermodynamic optimizations are now OFF"), TestGame.run("pmw-optimizations thermodynamic off"));
    }

    @Test
    void multithreadToggleRunsTheWorkersAndReportsTheirCounts() throws Exception {
        TestGame.start();
        TestGame.run("pmw-optimizations thermodynamic on");
        assertEquals(List.of("Multithreaded thermodynamics are now ON"),
            TestGame.run("pmw-optimizations thermodynamic multithread on"));
        assertTrue(workersRunning());
        ThermodynamicSnapshots.recordFallback();
        ThermodynamicWorker.Stats stats = ThermodynamicSnapshots.status();
        assertEquals(List.of("Multithreaded thermodynamics requested: ON; effective: ON",
                "workers submitted=" + stats.submitted() + " completed=" + stats.completed() + " hits=" + stats.hits()
                    + " misses=" + stats.misses() + " fallbacks=" + stats.fallbacks() + " dropped=" + stats.dropped()
                    + " stale=" + stats.stale() + " failures=" + stats.failures() + " pending=0 results=" + stats.results()),
            TestGame.run("pmw-optimizations thermodynamic multithread status"));
        assertEquals(List.of("Multithreaded thermodynamics are now OFF"),
            TestGame.run("pmw-optimizations thermodynamic multithread off"));
        assertTrue(workersStop());
        assertEquals("Multithreaded thermodynamics requested: OFF; effective: OFF",
            TestGame.run("pmw-optimizations thermodynamic multithread status").get(0));
    }

    static boolean workersRunning() {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().startsWith("pmweatheroptimizations-thermodynamics-"));
    }

    /**
     * Stopped workers end soon after they are interrupted.
     */
    static boolean workersStop() throws InterruptedException {
        for (int attempt = 0; attempt < 250 && workersRunning(); attempt++) {
            Thread.sleep(20);
        }
        return !workersRunning();
    }
}
