// Stand-in for Minecraft's ServerLevel. PMWeather's mixins leave their handlers merged into tickChunk and
// tickPrecipitation, as written here, and give the level its BurningBlockInterface.
package net.minecraft.server.level;

import dev.protomanly.pmweather.block.interfaces.BurningBlockInterface;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.WritableLevelData;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class ServerLevel extends Level implements BurningBlockInterface {
    /**
     * The chunks around spawn, which tick as long as the server runs.
     */
    public static final int SPAWN_RADIUS = 1;
    public static final int RANDOM_TICK_SPEED = 3;
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(new WritableLevelData(), dimension, server.registryAccess(), Holder.direct(new DimensionType()),
                () -> null, false, false, 0L, 1000000);
        this.server = server;
        chunkSource = new ServerChunkCache(generator);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return (ServerChunkCache) chunkSource;
    }

    /**
     * Day time advances every tick whatever the daylight game rule says, and only the 3x3 spawn
     * chunks tick, where the game ticks chunks near players.
     */
    public void tick() {
        levelData.setGameTime(levelData.getGameTime() + 1L);
        levelData.setDayTime(levelData.getDayTime() + 1L);
        // PMWeather's level tick listener.
        WeatherHandler weather = GameBusEvents.MANAGERS.get(dimension());
        if (weather != null) {
            weather.tick();
        }
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                LevelChunk chunk = getChunkSource().getChunkNow(x, z);
                if (chunk != null) {
                    tickChunk(chunk, RANDOM_TICK_SPEED);
                }
            }
        }
        tickBlockEntities();
    }

    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        handler$zza000$pmweather$editTickChunk(chunk, randomTickSpeed, new CallbackInfo("tickChunk", false));
        ChunkPos pos = chunk.getPos();
        // Precipitation runs on every chunk tick here, where the game tries it on one chunk tick
        // in 48, and randomTickSpeed goes unused.
        tickPrecipitation(new BlockPos(pos.getMinBlockX() + random.nextInt(16), 0, pos.getMinBlockZ() + random.nextInt(16)));
    }

    /**
     * Vanilla snow falls only in cold biomes while it rains, and only where PMWeather's handler
     * did not cancel.
     */
    public void tickPrecipitation(BlockPos pos) {
        CallbackInfo callback = new CallbackInfo("tickPrecipitation", true);
        handler$zzc000$pmweather$editTickPrecipitation(pos, callback);
        if (callback.isCancelled()) {
            return;
        }
        // This only places snow; the game's version also freezes water and stacks snow layers.
        BlockPos top = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        if (isRaining() && getBiome(top).value().getBaseTemperature() < 0.15F) {
            setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
        }
    }

    /**
     * PMWeather's chunk scan: every surface block of the chunk that ticks randomly is ticked.
     */
    public void handler$zza000$pmweather$editTickChunk(LevelChunk chunk, int randomTickSpeed, CallbackInfo callback) {
        ChunkPos pos = chunk.getPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                BlockPos top = new BlockPos(pos.getMinBlockX() + x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), pos.getMinBlockZ() + z);
                BlockState state = chunk.getBlockState(top);
                if (state.isRandomlyTicking()) {
                    state.randomTick(this, top, random);
                }
            }
        }
    }

    /**
     * PMWeather's precipitation: where it does not rain, its own precipitation type decides
     * whether snow settles on the column; vanilla precipitation is cancelled.
     */
    public void handler$zzc000$pmweather$editTickPrecipitation(BlockPos pos, CallbackInfo callback) {
        WeatherHandler weather = GameBusEvents.MANAGERS.get(dimension());
        if (weather == null) {
            return;
        }
        BlockPos top = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        if (!isRainingAt(top) && ThermodynamicEngine.getPrecipitationType(weather, top.getCenter(), this, 0, 0)
                == ThermodynamicEngine.Precipitation.SNOW) {
            setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
        }
        callback.cancel();
    }
}
