/*
 * Boots the mod on NeoForge: registers the server config file and hooks command registration,
 * server start and server stop on the game event bus. Server start reloads the switches from
 * config, server stop halts the thermodynamic snapshot workers, and the /pmw-optimizations command
 * tree flips or reports the switches. Every path that may change a switch ends in
 * synchronizeThermodynamics, which starts the workers when multithreading is effective and stops
 * them otherwise, so the worker pool follows OptimizationState.
 */
package net.calvolor.pmweatheroptimizations;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;
import net.calvolor.pmweatheroptimizations.thermodynamics.ThermodynamicSnapshots;
import net.calvolor.pmweatheroptimizations.thermodynamics.ThermodynamicWorker;

/**
 * The annotation ties this class to the mod id so NeoForge constructs it, passing the mod bus and
 * container.
 */
@Mod(PMWeatherOptimizations.MOD_ID)
public final class PMWeatherOptimizations {
    public static final String MOD_ID = "pmweatheroptimizations";

    /**
     * Listeners are added at construction so they are in place before the server starts or
     * commands are registered.
     */
    public PMWeatherOptimizations(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, "pmweather-optimizations-server.toml");
        NeoForge.EVENT_BUS.addListener(PMWeatherOptimizations::registerCommands);
        NeoForge.EVENT_BUS.addListener(PMWeatherOptimizations::resetForServerStart);
        NeoForge.EVENT_BUS.addListener(PMWeatherOptimizations::stopForServerStop);
    }

    /**
     * Reads the config at each server start, so switches flipped by command in an earlier session
     * do not carry over.
     */
    private static void resetForServerStart(ServerStartingEvent event) {
        OptimizationState.resetForServerStart(
            ServerConfig.THERMODYNAMIC_OPTIMIZATION_ENABLED.get(),
            ServerConfig.EXPERIMENTAL_MULTITHREADING_ENABLED.get()
        );
        // Without this the workers would not follow the freshly loaded multithread setting.
        synchronizeThermodynamics();
    }

    /**
     * Stops the workers on shutdown regardless of the switches.
     */
    private static void stopForServerStop(ServerStoppingEvent event) {
        ThermodynamicSnapshots.stop();
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // Builds /pmw-optimizations, open only to sources with permission level 2 or higher, with
        // on, off and status at the top and the same three under thermodynamic and under
        // thermodynamic multithread.
        event.getDispatcher().register(
            Commands.literal("pmw-optimizations")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("on").executes(context -> setEnabled(context, true)))
                .then(Commands.literal("off").executes(context -> setEnabled(context, false)))
                .then(Commands.literal("status").executes(context -> {
                    // Status replies pass false so they reach only the caller, while setters pass
                    // true so other operators and the log also see the change.
                    context.getSource().sendSuccess(() -> Component.literal(
                        "PMWeather optimizations requested: "
                            + (OptimizationState.isEnabled() ? "ON" : "OFF")
                            + "; effective: "
                            + (OptimizationState.isEnabled() ? "ON" : "OFF")
                    ), false);
                    // The counters are fetched once here and captured by the message supplier, so
                    // the line shows that one reading.
                    RainQueryCache.Stats stats = RainQueryCache.serverStats();
                    context.getSource().sendSuccess(() -> Component.literal(
                        "rain-cache lookups=" + stats.lookups()
                            + " hits=" + stats.hits()
                            + " misses=" + stats.misses()
                            + " writes=" + stats.writes()
                            + " maxSize=" + stats.maximumSize()
                    ), false);
                    context.getSource().sendSuccess(() -> Component.literal(
                        "precipitationAttempts="
                            + ServerConfig.PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK.get()
                            + " columnReuse="
                            + (ServerConfig.PRECIPITATION_SAMPLE_REUSE_ENABLED.get() ? "ON" : "OFF")
                            + " temperaturePath="
                            + (ServerConfig.PRECIPITATION_TEMPERATURE_PATH_ENABLED.get() ? "ON" : "OFF")
                            + " windExposureShortCircuit="
                            + (ServerConfig.WIND_EXPOSURE_SHORT_CIRCUIT_ENABLED.get() ? "ON" : "OFF")
                    ), false);
                    PrecipitationColumnContext.FbmStats fbmStats = PrecipitationColumnContext.serverFbmStats();
                    context.getSource().sendSuccess(() -> Component.literal(
                        "fbm-cache lookups=" + fbmStats.lookups()
                            + " hits=" + fbmStats.hits()
                            + " misses=" + fbmStats.misses()
                            + " writes=" + fbmStats.writes()
                            + " maxSize=" + fbmStats.maximumSize()
                    ), false);
                    // Brigadier treats the return value as the command's result; 1 signals
                    // success.
                    return 1;
                }))
                .then(Commands.literal("thermodynamic")
                    .then(Commands.literal("on").executes(context -> setThermodynamicEnabled(context, true)))
                    .then(Commands.literal("off").executes(context -> setThermodynamicEnabled(context, false)))
                    .then(Commands.literal("status").executes(PMWeatherOptimizations::thermodynamicStatus))
                    .then(Commands.literal("multithread")
                        .then(Commands.literal("on").executes(context -> setMultithreadEnabled(context, true)))
                        .then(Commands.literal("off").executes(context -> setMultithreadEnabled(context, false)))
                        .then(Commands.literal("status").executes(PMWeatherOptimizations::multithreadStatus))))
        );
    }

    /**
     * Reports "were already" when the flag did not change; synchronization runs either way.
     */
    private static int setEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        boolean changed = OptimizationState.setEnabled(enabled);
        // Turning the master flag off also stops the workers, since effective multithreading needs
        // it, and turning it back on restarts them if thermodynamic and multithread are still
        // requested.
        synchronizeThermodynamics();
        context.getSource().sendSuccess(() -> Component.literal(
            "PMWeather optimizations " + (changed ? "are now " : "were already ") + (enabled ? "ON" : "OFF")
        ), true);
        return 1;
    }

    private static int setThermodynamicEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        boolean changed = OptimizationState.setThermodynamicEnabled(enabled);
        synchronizeThermodynamics();
        context.getSource().sendSuccess(() -> Component.literal(
            "Thermodynamic optimizations " + (changed ? "are now " : "were already ") + (enabled ? "ON" : "OFF")
        ), true);
        return 1;
    }

    /**
     * Requested and effective differ when the master flag is off, since the thermodynamic request
     * then has no effect.
     */
    private static int thermodynamicStatus(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal(
            "Thermodynamic optimizations requested: "
                + (OptimizationState.isThermodynamicRequested() ? "ON" : "OFF")
                + "; effective: "
                + (OptimizationState.isThermodynamicEnabled() ? "ON" : "OFF")
        ), false);
        return 1;
    }

    /**
     * Multithreading takes effect only when the master and thermodynamic flags are also effective,
     * so "are now ON" need not mean workers run.
     */
    private static int setMultithreadEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        boolean changed = OptimizationState.setMultithreadEnabled(enabled);
        synchronizeThermodynamics();
        context.getSource().sendSuccess(() -> Component.literal(
            "Multithreaded thermodynamics " + (changed ? "are now " : "were already ") + (enabled ? "ON" : "OFF")
        ), true);
        return 1;
    }

    /**
     * Effective here needs the master, thermodynamic and multithread flags together; the worker
     * counters follow as a second line.
     */
    private static int multithreadStatus(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal(
            "Multithreaded thermodynamics requested: "
                + (OptimizationState.isMultithreadRequested() ? "ON" : "OFF")
                + "; effective: "
                + (OptimizationState.isMultithreadEnabled() ? "ON" : "OFF")
        ), false);
        ThermodynamicWorker.Stats stats = ThermodynamicSnapshots.status();
        context.getSource().sendSuccess(() -> Component.literal(
            "workers submitted=" + stats.submitted()
                + " completed=" + stats.completed()
                + " hits=" + stats.hits()
                + " misses=" + stats.misses()
                + " fallbacks=" + stats.fallbacks()
                + " dropped=" + stats.dropped()
                + " stale=" + stats.stale()
                + " failures=" + stats.failures()
                + " pending=" + stats.pending()
                + " results=" + stats.results()
        ), false);
        return 1;
    }

    /**
     * The thread count is read from config on each call, so a changed setting applies at the next
     * start.
     */
    private static void synchronizeThermodynamics() {
        if (OptimizationState.isMultithreadEnabled()) {
            ThermodynamicSnapshots.start(ServerConfig.EXPERIMENTAL_WORKER_THREADS.get());
        } else {
            ThermodynamicSnapshots.stop();
        }
    }
}
