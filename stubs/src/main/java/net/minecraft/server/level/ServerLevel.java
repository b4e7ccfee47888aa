// Stand-in for a Minecraft server level: flat, its ground block from the bottom up to SURFACE, air above.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel extends Level {
    public static final int SURFACE = 64; // the first air block above the ground
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    public Block ground = Block.STONE;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.server = server;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public BlockState getBlockState(BlockPos pos) {
        boolean inGround = pos.getY() >= dimensionType.minY() && pos.getY() < SURFACE;
        return new BlockState(inGround ? ground : Block.AIR);
    }

    // The Y just above the highest block of the column that is not air.
    public int getHeight(Heightmap.Types type, int x, int z) {
        int y = dimensionType.minY() + dimensionType.height();
        while (y > dimensionType.minY() && getBlockState(new BlockPos(x, y - 1, z)).isAir()) y--;
        return y;
    }
}
