// Stand-in for Minecraft's LivingEntity: what the death event hands on.
package net.minecraft.world.entity;

public abstract class LivingEntity {
}
