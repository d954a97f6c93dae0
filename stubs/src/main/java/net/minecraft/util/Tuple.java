// Stand-in for Minecraft's Tuple: a pair.
package net.minecraft.util;

public record Tuple<A, B>(A getA, B getB) {
}
