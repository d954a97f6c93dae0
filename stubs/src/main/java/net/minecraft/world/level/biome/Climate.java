// Stand-in for Minecraft's Climate: the stand-in biome source needs no noise, so the sampler is empty.
package net.minecraft.world.level.biome;

public final class Climate {
    public record Sampler() {
    }

    private Climate() {}
}
