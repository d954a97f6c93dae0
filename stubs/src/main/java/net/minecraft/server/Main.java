// Stand-in for the dedicated server's start, run with this jar as a Java agent (-javaagent) so mixins apply.
// It does the loader's and the game's part: constructs the mods, reads serverconfig/<file> into each
// SERVER config when the file exists, builds the stand-in world, posts register commands and server
// starting, then reads console lines until input ends:
//   /<command>          runs the command as the console (permission 4)
//   player /<command>   runs it as a player without permission (0)
//   tick <N>            runs N server ticks
// At the end of input it posts server stopping.
package net.minecraft.server;

import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class Main {
    public static void main(String[] args) throws Exception {
        for (ModContainer mod : FMLLoader.loadMods(BusBuilder.builder().build())) {
            for (ModConfig config : mod.getConfigs()) {
                Path file = Path.of("serverconfig", config.fileName());
                if (config.type() == ModConfig.Type.SERVER && Files.exists(file)) {
                    try (Reader reader = Files.newBufferedReader(file)) {
                        config.spec().acceptConfig(new TomlParser().parse(reader));
                    }
                    System.out.println("Loaded " + file);
                }
            }
        }
        MinecraftServer server = new MinecraftServer();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        CommandSourceStack console = new CommandSourceStack(4, System.out::println);
        CommandSourceStack player = new CommandSourceStack(0, System.out::println);
        System.out.println("Done. Type /<command>, player /<command> or tick <N>.");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            System.out.println("> " + line);
            try {
                if (line.startsWith("/")) {
                    dispatcher.execute(line.substring(1), console);
                } else if (line.startsWith("player /")) {
                    dispatcher.execute(line.substring("player /".length()), player);
                } else if (line.startsWith("tick ")) {
                    int ticks = Integer.parseInt(line.substring("tick ".length()).trim());
                    for (int tick = 0; tick < ticks; tick++) {
                        server.tickServer();
                    }
                    System.out.println("Ran " + ticks + " ticks; server tick " + server.getTickCount());
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown console line");
                }
            } catch (CommandSyntaxException | NumberFormatException error) {
                System.out.println(error.getMessage());
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        System.out.println("Stopped");
    }
}
