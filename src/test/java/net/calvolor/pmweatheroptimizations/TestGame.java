package net.calvolor.pmweatheroptimizations;

import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;

/**
 * The game's part in tests: the mod constructed by the loader stand-in, its commands registered,
 * and stand-in servers started with the config defaults.
 */
final class TestGame {
    static final List<ModContainer> MODS;
    static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    static {
        try {
            MODS = FMLLoader.loadMods(BusBuilder.builder().build());
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    static MinecraftServer start() {
        ServerConfig.SPEC.acceptConfig(Config.inMemory());
        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    static List<String> run(String command, int permission) throws CommandSyntaxException {
        List<String> feedback = new ArrayList<>();
        COMMANDS.execute(command, new CommandSourceStack(permission, feedback::add));
        return feedback;
    }

    static List<String> run(String command) throws CommandSyntaxException {
        return run(command, 4);
    }

    private TestGame() {}
}
