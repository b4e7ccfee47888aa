// Stand-in for Minecraft's DimensionType: the lowest Y and the height of a level.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
