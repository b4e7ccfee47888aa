// Stand-in for Minecraft's Block: the few kinds the stand-in levels are made of.
package net.minecraft.world.level.block;

public enum Block {
    AIR, STONE, WATER, SHORT_GRASS
}
