// Stand-in for Minecraft's Level over stand-in chunks. isRainingAt holds PMWeather's merged editRainingAt
// handler before each of its four returns, as PMWeather's cancellable RETURN inject leaves it.
package net.minecraft.world.level;

import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, "overworld");
    /**
     * Seeded with 0, so every run draws the same numbers, unlike the game's unseeded level random.
     */
    public final RandomSource random = RandomSource.create(0L);
    public final boolean isClientSide;
    protected final WritableLevelData levelData;
    protected ChunkSource chunkSource;
    protected float oRainLevel;
    protected float rainLevel;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();

    protected Level(
            WritableLevelData levelData,
            ResourceKey<Level> dimension,
            RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType,
            Supplier<ProfilerFiller> profiler,
            boolean isClientSide,
            boolean isDebug,
            long biomeZoomSeed,
            int maxChainedNeighborUpdates) {
        // Only these four arguments are kept; the dimension type, profiler, debug flag, zoom seed
        // and update limit are ignored.
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    /**
     * Fixed here, as are the build heights below, where the game takes them from the generator and
     * dimension type.
     */
    public int getSeaLevel() {
        return 63;
    }

    public int getMinBuildHeight() {
        return ChunkAccess.MIN_Y;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z);
    }

    public ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos).getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return false;
        }
        getChunk(pos).setBlockState(pos, state);
        return true;
    }

    /**
     * This ignores dropBlock and always leaves air, where the game drops items and leaves the
     * fluid the block held.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * The first free y above the column's top block.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * This returns the chunk's single biome with no zoom, where the game blends neighbouring biome
     * cells.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return getChunk(pos).getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    /**
     * Steps along the ray every half block; any block that is not air stops it.
     */
    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Sampling every half block can step past a block corner the ray crosses, and any non-air
        // block counts as a full cube, where the game tests the shape of each crossed block.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 2.0D));
        for (int step = 0; step <= steps; step++) {
            double part = (double) step / steps;
            BlockPos pos = BlockPos.containing(from.x + dx * part, from.y + dy * part, from.z + dz * part);
            if (pos.getY() < getMaxBuildHeight() && !getBlockState(pos).isAir()) {
                return new HitResult(HitResult.Type.BLOCK);
            }
        }
        return new HitResult(HitResult.Type.MISS);
    }

    public float getRainLevel(float delta) {
        return Mth.lerp(delta, oRainLevel, rainLevel);
    }

    /**
     * Not clamped to 0..1, unlike the game's setRainLevel.
     */
    public void setRainLevel(float strength) {
        oRainLevel = strength;
        rainLevel = strength;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    /**
     * This uses the surface heightmap, so glass hides the sky here, where the game checks sky
     * light, which passes through glass.
     */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    public boolean isRainingAt(BlockPos pos) {
        CallbackInfoReturnable<Boolean> callback;
        if (!isRaining()) {
            handler$zzb000$pmweather$editRainingAt(pos, callback = new CallbackInfoReturnable<>("isRainingAt", true, false));
            return callback.isCancelled() ? callback.getReturnValueZ() : false;
        }
        if (!canSeeSky(pos)) {
            handler$zzb000$pmweather$editRainingAt(pos, callback = new CallbackInfoReturnable<>("isRainingAt", true, false));
            return callback.isCancelled() ? callback.getReturnValueZ() : false;
        }
        if (getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) {
            handler$zzb000$pmweather$editRainingAt(pos, callback = new CallbackInfoReturnable<>("isRainingAt", true, false));
            return callback.isCancelled() ? callback.getReturnValueZ() : false;
        }
        // This uses base temperature and downfall, where the game asks the biome for precipitation
        // at the position, which also cools with height.
        Biome biome = getBiome(pos).value();
        boolean rain = biome.getBaseTemperature() >= 0.15F && biome.getModifiedClimateSettings().downfall() > 0.0F;
        handler$zzb000$pmweather$editRainingAt(pos, callback = new CallbackInfoReturnable<>("isRainingAt", true, rain));
        return callback.isCancelled() ? callback.getReturnValueZ() : rain;
    }

    /**
     * PMWeather's handler: where it keeps weather, rain falls where the sky is open and its
     * precipitation type is rain.
     */
    public void handler$zzb000$pmweather$editRainingAt(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        WeatherHandler weather = GameBusEvents.MANAGERS.get(dimension);
        if (weather != null) {
            callback.setReturnValue(canSeeSky(pos) && ThermodynamicEngine.getPrecipitationType(
                    weather, pos.getCenter(), this, 0, 0) == ThermodynamicEngine.Precipitation.RAIN);
        }
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        blockEntityTickers.add(ticker);
    }

    protected void tickBlockEntities() {
        blockEntityTickers.forEach(TickingBlockEntity::tick);
    }
}
