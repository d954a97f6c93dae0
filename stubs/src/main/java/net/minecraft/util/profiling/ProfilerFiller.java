// Stand-in for Minecraft's ProfilerFiller: Level takes one; the stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
