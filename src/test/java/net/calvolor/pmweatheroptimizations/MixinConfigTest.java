package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.calvolor.pmweatheroptimizations.config.ServerConfig;
import net.calvolor.pmweatheroptimizations.mixin.PMWeatherOptimizationsMixinPlugin;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

class MixinConfigTest {
    @Test
    void everyTargetLoadsWovenAndThePluginRewritesTakeEffect() throws Exception {
        // The agent stops the JVM on any Mixin error, so loading each target is the first check.
        for (String target : List.of("net.minecraft.server.level.ServerLevel", "net.minecraft.world.level.Level",
                "dev.protomanly.pmweather.weather.ThermodynamicEngine", "dev.protomanly.pmweather.weather.WindEngine",
                "dev.protomanly.pmweather.util.Util", "dev.protomanly.pmweather.weather.storms.Squall",
                "dev.protomanly.pmweather.weather.storms.StormType",
                "dev.protomanly.pmweather.weather.Storm", "dev.protomanly.pmweather.weather.storms.Cyclone", "net.elton.windmeter.block.entity.WindLoggerBlockEntity")) {
            Class.forName(target);
        }
        ServerLevel level = TestGame.level(TestGame.start(), TestGame.FROZEN);
        BlockPos fire = new BlockPos(0, 65, 0);

        // Chunk scan guard: with no surface samples, only PMWeather's handler could tick the fire.
        ServerConfig.SURFACE_SAMPLES_PER_CHUNK.set(0);
        level.setBlockAndUpdate(fire, ModBlocks.FIRE.get().defaultBlockState());
        level.tickChunk(level.getChunk(0, 0), 3);
        assertTrue(level.getBlockState(fire).is(ModBlocks.FIRE.get()));

        // Precipitation guard: with no attempts allowed, PMWeather's handler lets no snow settle.
        ServerConfig.PRECIPITATION_ATTEMPTS_PER_LEVEL_TICK.set(0);
        level.tickPrecipitation(new BlockPos(5, 0, 5));
        assertTrue(level.getBlockState(new BlockPos(5, 65, 5)).isAir());

        // Rain-query guard: the second query of a block in the same tick is a cache hit.
        long hits = RainQueryCache.serverStats().hits();
        level.isRainingAt(new BlockPos(5, 65, 5));
        level.isRainingAt(new BlockPos(5, 65, 5));
        assertEquals(hits + 1, RainQueryCache.serverStats().hits());

        // Temperature short cut: an allowed precipitation attempt gets the temperature alone.
        ServerConfig.PRECIPITATION_BUDGET_ENABLED.set(false);
        PrecipitationGate.begin(level, fire);
        ThermodynamicEngine.AtmosphericDataPoint sample = ThermodynamicEngine.samplePoint(
            TestGame.weather(level), new BlockPos(5, 65, 5).getCenter(), level, null, 0, null, false, false);
        PrecipitationGate.end();
        assertEquals(0.0F, sample.pressure());
    }

    @Test
    void pluginRefusesTargetsWithoutPMWeatherHandlerCalls() {
        PMWeatherOptimizationsMixinPlugin plugin = new PMWeatherOptimizationsMixinPlugin();
        for (String mixin : List.of("LevelRainQueryMixin", "ThermodynamicEngineMixin", "ServerLevelChunkMixin")) {
            IllegalStateException refusal = assertThrows(IllegalStateException.class,
                () -> plugin.postApply("Target", new ClassNode(), "net.calvolor.pmweatheroptimizations.mixin." + mixin, null));
            assertTrue(refusal.getMessage().contains("PMWeather 0.16.4 is required"), refusal.getMessage());
        }
    }
}
