// Stand-in for Minecraft's BlockTags: the tag of blocks a growing tree may replace.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> REPLACEABLE_BY_TREES = new TagKey<>(Set.of(Block.SHORT_GRASS));
}
