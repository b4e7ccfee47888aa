/*
 * Stores named warp points in memory and mirrors them to a JSON file so they survive restarts. The
 * constructor loads the file once. Each create or delete then rewrites the whole file from the
 * map. Names are lowercased on create, delete and teleport lookup, so those operations ignore
 * case. A WarpLocation holds the position, facing and dimension id. Its teleport method resolves
 * the dimension and moves the player, and it records the player's old position for /back just
 * before the move.
 */
package com.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class WarpManager {
    /**
     * Relative path, so it resolves against the server's working directory to
     * config/sethome/warps.json.
     */
    private static final Path WARPS_FILE = Path.of("config", "sethome", "warps.json");
    /**
     * Warp name to location. Names added by createWarp are stored lowercased, while names read by
     * load are kept exactly as written in the file.
     */
    private final Map<String, WarpLocation> warps = new ConcurrentHashMap<>();
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public WarpManager() {
        // Loads in the constructor so warps already on disk are available before the first command
        // runs.
        load();
    }

    public boolean createWarp(String name, ServerPlayer player) {
        // Checked against the lowercased name: with "spawn" already stored, creating "Spawn" is
        // refused, while the message still shows the name as typed.
        if (warps.containsKey(name.toLowerCase())) {
            player.sendSystemMessage(Component.literal("Warp '" + name + "' already exists!").withStyle(ChatFormatting.RED));
            return false;
        }

        WarpLocation loc = new WarpLocation(
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(),
                player.level().dimension().identifier().toString()
        );
        warps.put(name.toLowerCase(), loc);
        // Each change rewrites the whole file, so the file always matches the map after a
        // successful save.
        save();

        player.sendSystemMessage(Component.literal("Warp '" + name + "' created!").withStyle(ChatFormatting.GREEN));
        return true;
    }

    public boolean deleteWarp(String name, ServerPlayer player) {
        // remove returns null when no warp has that lowercased name, which doubles as the
        // existence check.
        if (warps.remove(name.toLowerCase()) == null) {
            player.sendSystemMessage(Component.literal("Warp '" + name + "' does not exist!").withStyle(ChatFormatting.RED));
            return false;
        }
        save();
        player.sendSystemMessage(Component.literal("Warp '" + name + "' deleted!").withStyle(ChatFormatting.GREEN));
        return true;
    }

    public boolean teleportToWarp(String name, ServerPlayer player) {
        WarpLocation loc = warps.get(name.toLowerCase());
        if (loc == null) {
            player.sendSystemMessage(Component.literal("Warp '" + name + "' does not exist!").withStyle(ChatFormatting.RED));
            return false;
        }

        // On failure, teleport has already sent the player the reason, so nothing more is sent
        // here.
        if (loc.teleport(player)) {
            player.sendSystemMessage(Component.literal("Teleported to warp '" + name + "'!").withStyle(ChatFormatting.GREEN));
            return true;
        }
        return false;
    }

    public boolean listWarps(ServerPlayer player) {
        if (warps.isEmpty()) {
            player.sendSystemMessage(Component.literal("No warps have been set.").withStyle(ChatFormatting.YELLOW));
            // Returns false when the list is empty so the caller can treat that case as a failure.
            return false;
        }

        player.sendSystemMessage(Component.literal("Available warps:").withStyle(ChatFormatting.AQUA));
        // Names come in the map's iteration order, which is not sorted.
        for (String name : warps.keySet()) {
            player.sendSystemMessage(Component.literal("  - " + name).withStyle(ChatFormatting.GREEN));
        }
        return true;
    }

    private void load() {
        try {
            // A missing file is normal on first start and leaves the map empty.
            if (!Files.exists(WARPS_FILE)) return;
            String content = Files.readString(WARPS_FILE);
            JsonObject obj = GSON.fromJson(content, JsonObject.class);
            // Gson returns null for empty content, so an empty file also counts as having no
            // warps.
            if (obj == null) return;
            // Expected layout is {"warps": {name: {x, y, z, yaw, pitch, world}}}, matching what
            // save writes.
            JsonObject warpsObj = obj.getAsJsonObject("warps");
            if (warpsObj != null) {
                for (Map.Entry<String, JsonElement> entry : warpsObj.entrySet()) {
                    // A bad entry is skipped, so the warps after it still load and the next save keeps them.
                    try {
                        WarpLocation loc = GSON.fromJson(entry.getValue(), WarpLocation.class);
                        warps.put(entry.getKey(), loc);
                    } catch (Exception e) {
                        ExampleMod.LOGGER.error("Failed to load warp {}", entry.getKey(), e);
                    }
                }
            }
        } catch (Exception e) {
            // A file-level failure keeps whichever warps were put into the map before it occurred.
            ExampleMod.LOGGER.error("Failed to load warps", e);
        }
    }

    private void save() {
        try {
            // Creates config/sethome the first time a warp is saved.
            Files.createDirectories(WARPS_FILE.getParent());
            JsonObject obj = new JsonObject();
            JsonObject warpsObj = new JsonObject();
            for (var entry : warps.entrySet()) {
                warpsObj.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
            }
            obj.add("warps", warpsObj);
            // Overwrites the previous file contents with the full current map.
            Files.writeString(WARPS_FILE, GSON.toJson(obj));
        } catch (IOException e) {
            // Only I/O failures are logged here, and the in-memory change stands even when the
            // write fails.
            ExampleMod.LOGGER.error("Failed to save warps", e);
        }
    }

    /**
     * Gson reads and writes these fields by name, so renaming a field changes the JSON keys and
     * stops older files from loading into it.
     */
    public static class WarpLocation {
        double x, y, z;
        float yaw, pitch;
        String world;

        public WarpLocation(double x, double y, double z, float yaw, float pitch, String world) {
            this.x = x; this.y = y; this.z = z;
            this.yaw = yaw; this.pitch = pitch;
            this.world = world;
        }

        public boolean teleport(ServerPlayer player) {
            // tryParse returns null for a malformed id instead of throwing, which turns bad file
            // data into a chat message.
            Identifier loc = Identifier.tryParse(world);
            if (loc == null) {
                player.sendSystemMessage(Component.literal("Invalid world identifier!").withStyle(ChatFormatting.RED));
                return false;
            }
            ResourceKey<Level> worldKey = ResourceKey.create(Registries.DIMENSION, loc);
            // Null when no loaded server level has this dimension key.
            ServerLevel targetWorld = player.level().getServer().getLevel(worldKey);
            if (targetWorld == null) {
                player.sendSystemMessage(Component.literal("World not found!").withStyle(ChatFormatting.RED));
                return false;
            }
            // Save current position for /back only now that the warp and its world exist
            ExampleMod.BACK_MANAGER.savePosition(player);
            // Moves the player to the stored coordinates and facing in the resolved level.
            player.teleportTo(targetWorld, x, y, z, Set.of(), yaw, pitch, false);
            return true;
        }
    }
}
