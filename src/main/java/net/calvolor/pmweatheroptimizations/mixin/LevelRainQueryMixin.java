package net.calvolor.pmweatheroptimizations.mixin;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Has no members: it only names Level so the plugin's postApply can wrap PMWeather's editRainingAt
 * calls in isRainingAt with the rain query cache.
 */
@Mixin(Level.class)
abstract class LevelRainQueryMixin {
}
