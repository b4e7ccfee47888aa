// Stand-in for Minecraft's TagKey: here a tag holds its members itself.
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(Set<T> values) {
}
