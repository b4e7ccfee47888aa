// Stand-in for Minecraft's CommandBuildContext: the registries commands are built against; the mod reads none.
package net.minecraft.commands;

public class CommandBuildContext {
}
