/*
 * Stores one return point per player for /back and teleports the player to it on request.
 * Positions are recorded by savePosition, which callers outside this class use, for example when a
 * player dies or before a random teleport, and which also runs for every online player every five
 * minutes while the server runs. back() reads the stored point, applies a 30-second per-player
 * cooldown and moves the player. It does not record the spot it leaves, so repeated /back calls go
 * to the same point until the next save.
 */
package com.example;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class BackManager {
    /**
     * Keyed by player UUID, one entry per player; each save replaces the previous one.
     */
    private final Map<UUID, BackLocation> lastPositions = new ConcurrentHashMap<>();
    /**
     * Holds the epoch-millisecond time at which each player's /back cooldown ends.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 30000; // 30 seconds
    // A daemon thread, so it cannot keep the process alive once the server has stopped.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sethome-back");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> periodicUpdates;

    public record BackLocation(
        ResourceKey<Level> worldKey,
        double x, double y, double z,
        float yaw, float pitch
    ) {}

    public void startPeriodicUpdates(MinecraftServer server) {
        // Schedule task every 5 minutes
        periodicUpdates = scheduler.scheduleAtFixedRate(() -> {
            // The scheduler thread only queues work; player positions are read on the server
            // thread.
            server.execute(() -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    savePosition(player);
                }
            });
        }, 5, 5, TimeUnit.MINUTES);
    }

    // The next server start schedules a new task, so the stopped server's one must not run on.
    // It is null when the server stops before it has started.
    public void stopPeriodicUpdates() {
        if (periodicUpdates != null) periodicUpdates.cancel(false);
    }

    public void savePosition(ServerPlayer player) {
        // The dimension key is stored as it is, so back() can look the level up directly without
        // parsing a string.
        lastPositions.put(player.getUUID(), new BackLocation(
            player.level().dimension(),
            player.getX(),
            player.getY(),
            player.getZ(),
            player.getYRot(),
            player.getXRot()
        ));
    }

    public boolean back(ServerPlayer player) {
        BackLocation loc = lastPositions.get(player.getUUID());
        // A player with no saved point fails here before the cooldown is checked, so this case
        // never starts or reads a cooldown.
        if (loc == null) {
            player.sendSystemMessage(Component.literal("No previous location to return to.").withStyle(net.minecraft.ChatFormatting.RED));
            return false;
        }

        long now = System.currentTimeMillis();
        Long cooldownEnd = cooldowns.get(player.getUUID());
        if (cooldownEnd != null && now < cooldownEnd) {
            // Integer division rounds down, so 12,999 ms left reads as 12 seconds and 500 ms left
            // reads as 0 seconds.
            long remaining = (cooldownEnd - now) / 1000;
            player.sendSystemMessage(Component.literal("You must wait " + remaining + " seconds before using /back again.").withStyle(net.minecraft.ChatFormatting.RED));
            return false;
        }

        // getLevel gives null when no loaded level has this key, for example a dimension that is
        // no longer present.
        ServerLevel targetWorld = player.level().getServer().getLevel(loc.worldKey());
        if (targetWorld == null) {
            player.sendSystemMessage(Component.literal("Previous world is no longer available.").withStyle(net.minecraft.ChatFormatting.RED));
            return false;
        }

        player.teleportTo(
            targetWorld,
            loc.x(), loc.y(), loc.z(),
            Set.of(),
            loc.yaw(), loc.pitch(),
            false
        );
        player.sendSystemMessage(Component.literal("Teleported to previous location!").withStyle(net.minecraft.ChatFormatting.GREEN));
        
        // Set cooldown after successful teleport
        cooldowns.put(player.getUUID(), now + COOLDOWN_MS);
        return true;
    }
}
