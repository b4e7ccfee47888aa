// Stand-in for Minecraft's Level: only named as the type of a dimension's key.
package net.minecraft.world.level;

public abstract class Level {
}
