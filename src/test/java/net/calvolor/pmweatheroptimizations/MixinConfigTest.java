/*
 * Checks that the mixins apply. The first test loads every target class so that any weaving error
 * shows up. The second calls the plugin's postApply directly with an empty ClassNode for three
 * mixins and expects an IllegalStateException whose message names the PMWeather release that is
 * required.
 */
package net.calvolor.pmweatheroptimizations;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.pmweatheroptimizations.mixin.PMWeatherOptimizationsMixinPlugin;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

class MixinConfigTest {
    @Test
    void everyTargetLoadsWoven() throws Exception {
        // The agent stops the JVM on any Mixin error, so loading each target is the first check.
        for (String target : List.of("net.minecraft.server.level.ServerLevel", "net.minecraft.world.level.Level",
                "dev.protomanly.pmweather.weather.ThermodynamicEngine", "dev.protomanly.pmweather.weather.WindEngine",
                "dev.protomanly.pmweather.util.Util", "dev.protomanly.pmweather.weather.storms.Squall",
                "dev.protomanly.pmweather.weather.storms.StormType",
                "dev.protomanly.pmweather.weather.Storm", "dev.protomanly.pmweather.weather.storms.Cyclone", "net.elton.windmeter.block.entity.WindLoggerBlockEntity")) {
            // Class.forName initialises the class, which makes the Mixin agent transform it first.
            Class.forName(target);
        }
    }

    @Test
    void pluginRefusesTargetsWithoutPMWeatherHandlerCalls() {
        PMWeatherOptimizationsMixinPlugin plugin = new PMWeatherOptimizationsMixinPlugin();
        for (String mixin : List.of("LevelRainQueryMixin", "ThermodynamicEngineMixin", "ServerLevelChunkMixin")) {
            // An empty ClassNode has no methods, so there are no PMWeather handler calls for
            // postApply to find or wrap.
            IllegalStateException refusal = assertThrows(IllegalStateException.class,
                () -> plugin.postApply("Target", new ClassNode(), "net.calvolor.pmweatheroptimizations.mixin." + mixin, null));
            assertTrue(refusal.getMessage().contains("PMWeather 0.16.4 is required"), refusal.getMessage());
        }
    }
}
