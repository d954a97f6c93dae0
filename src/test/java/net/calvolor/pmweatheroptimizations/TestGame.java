/*
 * Shared harness for the tests. Its static initialiser loads the mod once and registers its
 * commands into one dispatcher. start() resets the config to its defaults and posts
 * ServerStartingEvent. level() builds a ServerLevel that counts its lookups. run() executes a
 * command and returns its feedback. MODS, COMMANDS, CALLS and PMWeather's MANAGERS entry for
 * TEST_LEVEL are static and shared by all tests. Each level() call therefore replaces the weather
 * handler for that dimension and clears CALLS.
 */
package net.calvolor.pmweatheroptimizations;

import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.attachment.AttachmentType;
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
public final class TestGame {
    /**
     * The mod containers FMLLoader.loadMods constructs; the config test reads the first one's
     * configs.
     */
    public static final List<ModContainer> MODS;
    /**
     * The one dispatcher the mod's commands are registered into and that run() executes against.
     */
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    /**
     * Every level() uses this dimension, so MANAGERS holds one weather handler for it at a time.
     */
    public static final ResourceKey<Level> TEST_LEVEL = ResourceKey.create(Registries.DIMENSION, "test");
    /**
     * Used where a test expects snow.
     */
    public static final Biome FROZEN = new Biome(-0.7F, 0.5F);
    /**
     * Used where a test expects rain.
     */
    public static final Biome PLAINS = new Biome(0.8F, 0.4F);
    /**
     * Lookups made in the level from level(), by name.
     */
    public static final Map<String, Integer> CALLS = new HashMap<>();

    static {
        // A loading failure becomes ExceptionInInitializerError, so any test that touches TestGame
        // fails.
        try {
            MODS = FMLLoader.loadMods(BusBuilder.builder().build());
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
        // Commands are registered once, before any test can run one.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    public static MinecraftServer start() {
        // An empty in-memory config gives every value its default, which undoes settings made by
        // earlier tests.
        ServerConfig.SPEC.acceptConfig(Config.inMemory());
        MinecraftServer server = new MinecraftServer();
        // Posted after the reset, so startup handling reads the default settings.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        return server;
    }

    /**
     * A level of one biome with a PMWeather weather handler and no storms, which counts the
     * chunks' own surface lookups and data reads, heights, chunk lookups, heightmap positions and
     * rays in CALLS.
     */
    public static ServerLevel level(MinecraftServer server, Biome biome) {
        Holder<Biome> holder = Holder.direct(biome);
        // Heights the level asks its chunks for are counted as the level's, not as surface lookups.
        boolean[] levelHeight = new boolean[1];
        ServerLevel level = new ServerLevel(server, TEST_LEVEL, new ChunkGenerator(new BiomeSource(List.of(holder))) {
            @Override
            public LevelChunk createChunk(ChunkPos pos) {
                return new LevelChunk(pos, this, holder) {
                    @Override
                    public int getHeight(Heightmap.Types type, int x, int z) {
                        // A chunk height lookup counts as "surface" only when it does not come
                        // from inside the level's own getHeight.
                        if (!levelHeight[0]) {
                            count("surface");
                        }
                        return super.getHeight(type, x, z);
                    }

                    @Override
                    public <T> T getData(Supplier<AttachmentType<T>> type) {
                        // Counts every data attachment read on the chunk.
                        count("data");
                        return super.getData(type);
                    }
                };
            }
        }) {
            @Override
            public int getHeight(Heightmap.Types type, int x, int z) {
                count("height");
                // The finally block clears the flag even if the lookup throws, so later chunk
                // lookups are counted again.
                levelHeight[0] = true;
                try {
                    return super.getHeight(type, x, z);
                } finally {
                    levelHeight[0] = false;
                }
            }

            @Override
            public ChunkAccess getChunk(BlockPos pos) {
                count("chunk");
                return super.getChunk(pos);
            }

            @Override
            public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
                count("heightmap");
                return super.getHeightmapPos(type, pos);
            }

            @Override
            public HitResult clip(ClipContext context) {
                count("clip");
                return super.clip(context);
            }
        };
        // Replaces any earlier handler for TEST_LEVEL, so weather() returns this level's handler.
        GameBusEvents.MANAGERS.put(TEST_LEVEL, new WeatherHandler(level));
        // Drops counts made while the level was being built.
        CALLS.clear();
        return level;
    }

    public static WeatherHandler weather(Level level) {
        return GameBusEvents.MANAGERS.get(level.dimension());
    }

    public static void count(String name) {
        // Starts a name at 1 and adds 1 on each later call.
        CALLS.merge(name, 1, Integer::sum);
    }

    public static int calls(String name) {
        // Returns 0 for a name that was never counted.
        return CALLS.getOrDefault(name, 0);
    }

    public static List<String> run(String command, int permission) throws CommandSyntaxException {
        List<String> feedback = new ArrayList<>();
        // Feedback lines are collected in order. A command that fails to parse or needs a higher
        // level than permission throws CommandSyntaxException.
        COMMANDS.execute(command, new CommandSourceStack(permission, feedback::add));
        return feedback;
    }

    public static List<String> run(String command) throws CommandSyntaxException {
        // Runs at permission level 4, enough for every command the tests use.
        return run(command, 4);
    }

    private TestGame() {}
}
