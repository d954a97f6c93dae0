// Stand-in for Minecraft's MinecraftServer with a small world: nine loaded spawn chunks over three biomes, rain,
// a PMWeather weather handler with a squall and a cyclone, a burning tree on a chunk with fire intensity, glass,
// and one Wind Meter logger on channel 3 with an anemometer beside it.
package net.minecraft.server;

import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.data.DataAttachments;
import dev.protomanly.pmweather.data.ReinforcementManager;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.storms.Cyclone;
import dev.protomanly.pmweather.weather.storms.Squall;

import java.util.List;
import java.util.Map;

import net.elton.windmeter.block.entity.WindLoggerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Registry<Biome> biomes = new Registry<>(Map.of(
            Biomes.PLAINS, Holder.direct(new Biome(0.8F, 0.4F)),
            Biomes.SNOWY_PLAINS, Holder.direct(new Biome(0.0F, 0.5F)),
            Biomes.DESERT, Holder.direct(new Biome(2.0F, 0.0F))));
    private final RegistryAccess registryAccess = new RegistryAccess(Map.of(Registries.BIOME, biomes));
    private final ServerLevel overworld;
    private int tickCount;

    /**
     * This stub is a concrete class built with no arguments, unlike the game's abstract server,
     * and it builds its one level in code instead of loading saved worlds.
     */
    public MinecraftServer() {
        overworld = new ServerLevel(this, Level.OVERWORLD, new ChunkGenerator(new BiomeSource(List.of(
                biomes.getHolderOrThrow(Biomes.PLAINS),
                biomes.getHolderOrThrow(Biomes.SNOWY_PLAINS),
                biomes.getHolderOrThrow(Biomes.DESERT)))));
        for (int x = -ServerLevel.SPAWN_RADIUS; x <= ServerLevel.SPAWN_RADIUS; x++) {
            for (int z = -ServerLevel.SPAWN_RADIUS; z <= ServerLevel.SPAWN_RADIUS; z++) {
                overworld.getChunk(x, z);
            }
        }
        overworld.setRainLevel(1.0F);
        WeatherHandler weather = new WeatherHandler(overworld);
        weather.getStorms().add(new Squall(weather, new Vec3(8.0D, 65.0D, 8.0D), 24));
        weather.getStorms().add(new Cyclone(weather, new Vec3(-8.0D, 65.0D, 8.0D), 40));
        GameBusEvents.MANAGERS.put(Level.OVERWORLD, weather);
        GameBusEvents.REINFORCEMENTMANAGERS.put(Level.OVERWORLD, new ReinforcementManager());

        overworld.getChunk(0, 0).setData(DataAttachments.STABLE_FIRE_INTENSITY, 6.0F);
        for (int y = 65; y <= 67; y++) {
            overworld.setBlockAndUpdate(new BlockPos(3, y, 3), Blocks.OAK_LOG.defaultBlockState());
        }
        overworld.setBlockAndUpdate(new BlockPos(3, 68, 3), ModBlocks.FIRE.get().defaultBlockState());
        overworld.setBlockAndUpdate(new BlockPos(6, 65, 6), Blocks.GLASS.defaultBlockState());

        BlockPos loggerPos = new BlockPos(1, 65, -3);
        overworld.setBlockAndUpdate(loggerPos, WindLoggerBlockEntity.WIND_LOGGER.defaultBlockState());
        overworld.setBlockAndUpdate(loggerPos.offset(1, 0, 0), WindLoggerBlockEntity.ANEMOMETER.defaultBlockState());
        WindLoggerBlockEntity logger = new WindLoggerBlockEntity(loggerPos, WindLoggerBlockEntity.WIND_LOGGER.defaultBlockState());
        logger.channel = 3;
        logger.setLevel(overworld);
        overworld.addBlockEntityTicker(() -> logger.tick(overworld, loggerPos, logger.getBlockState()));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /**
     * This takes no time budget and ticks only the overworld, where the game's tickServer takes a
     * time supplier and ticks every level.
     */
    public void tickServer() {
        tickCount++;
        GameBusEvents.ServerTicks++;
        overworld.tick();
    }
}
