// Stand-in for Minecraft's SectionPos: chunks are 16 blocks wide.
package net.minecraft.core;

public final class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    private SectionPos() {}
}
