// Stand-in for Minecraft's BlockState: what the block at a position is.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {
    public boolean isAir() {
        return block == Block.AIR;
    }

    public boolean liquid() {
        return block == Block.WATER;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.values().contains(block);
    }
}
