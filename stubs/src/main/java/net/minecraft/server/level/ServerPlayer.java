// Stand-in for Minecraft's ServerPlayer: a player's id, name, level, position and facing.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends LivingEntity {
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;

    public ServerPlayer(ServerLevel level, String name, double x, double y, double z) {
        // Offline mode: the UUID comes from the name, so a player who comes back is the same player.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = x - pos.x(), dy = y - pos.y(), dz = z - pos.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Prints the message to standard output instead of sending it to the player's client, as the
     * game does.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message.getString());
    }

    /**
     * Ignores relatives and resetCamera, so coordinates are always absolute, unlike the game,
     * where relative flags offset them.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        System.out.println(name + " is now in " + level.dimension().identifier() + " at " + x + " " + y + " " + z + " facing " + yRot + " " + xRot);
    }
}
