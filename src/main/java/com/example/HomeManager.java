/*
 * Keeps one home per player UUID in memory and mirrors the whole map to config/sethome/homes.json.
 * The constructor loads the file, and each setHome call updates the map and rewrites the file. The
 * file holds a "players" object whose keys are UUID strings and whose values are HomeLocation
 * fields, which Gson maps by field name. The world is stored as an identifier string and resolved
 * to a level only when teleport runs.
 */
package com.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class HomeManager {
    /**
     * The path is relative, so it resolves against the server process's working directory.
     */
    private static final Path HOMES_FILE = Path.of("config", "sethome", "homes.json");
    private final Map<UUID, HomeLocation> homes = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loading happens during construction, so homes are available as soon as the manager exists.
     */
    public HomeManager() {
        load();
    }

    public void setHome(ServerPlayer player) {
        HomeLocation loc = new HomeLocation(
            player.getX(), player.getY(), player.getZ(),
            player.getYRot(), player.getXRot(),
            player.level().dimension().identifier().toString()
        );
        // Setting a home again replaces the old one, so each player has at most one home.
        homes.put(player.getUUID(), loc);
        // Each call writes the full map to disk on the caller's thread.
        save();
    }

    public HomeLocation getHome(UUID uuid) {
        return homes.get(uuid);
    }

    private void load() {
        try {
            // A missing file leaves the map empty. A bad entry, such as a key that is not a UUID, is
            // logged and skipped, so the entries after it still load and the next save keeps them.
            if (!Files.exists(HOMES_FILE)) return;
            String content = Files.readString(HOMES_FILE);
            // Gson returns null for an empty file, and the check after this call handles that
            // case.
            JsonObject obj = GSON.fromJson(content, JsonObject.class);
            if (obj == null) return;

            JsonObject players = obj.getAsJsonObject("players");
            if (players != null) {
                for (var entry : players.entrySet()) {
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        // Gson fills the fields by name, so renaming a HomeLocation field changes
                        // the JSON keys it reads and writes.
                        HomeLocation loc = GSON.fromJson(entry.getValue(), HomeLocation.class);
                        homes.put(uuid, loc);
                    } catch (Exception e) {
                        ExampleMod.LOGGER.error("Failed to load home {}", entry.getKey(), e);
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable file or malformed JSON keeps whatever entries were loaded before the
            // failure. The next save then overwrites the file with the in-memory map.
            ExampleMod.LOGGER.error("Failed to load homes", e);
        }
    }

    private void save() {
        try {
            // Creates config/sethome on first use; it does nothing if the directories already
            // exist.
            Files.createDirectories(HOMES_FILE.getParent());
            JsonObject obj = new JsonObject();
            JsonObject players = new JsonObject();

            for (var entry : homes.entrySet()) {
                players.add(entry.getKey().toString(), GSON.toJsonTree(entry.getValue()));
            }

            obj.add("players", players);
            // The existing file is replaced in full, so entries in memory are the only ones that
            // remain.
            Files.writeString(HOMES_FILE, GSON.toJson(obj));
        } catch (IOException e) {
            ExampleMod.LOGGER.error("Failed to save homes", e);
        }
    }

    /**
     * The fields are package-private and not final; Gson reads and writes them directly when
     * saving and loading.
     */
    public static class HomeLocation {
        double x, y, z;
        float yaw, pitch;
        /**
         * This holds the dimension identifier in text form, for example "minecraft:the_nether".
         */
        String world;

        public HomeLocation(double x, double y, double z, float yaw, float pitch, String world) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.world = world;
        }

        public boolean teleport(ServerPlayer player) {
            // tryParse returns null for a malformed string instead of throwing, and that null
            // becomes the chat error below.
            Identifier loc = Identifier.tryParse(world);
            if (loc == null) {
                player.sendSystemMessage(Component.literal("Invalid world identifier!").withStyle(net.minecraft.ChatFormatting.RED));
                return false;
            }
            ResourceKey<Level> worldKey = ResourceKey.create(Registries.DIMENSION, loc);
            // A well-formed identifier can still name a dimension the server has not loaded, and
            // that case gives null here.
            ServerLevel targetWorld = player.level().getServer().getLevel(worldKey);
            if (targetWorld == null) {
                player.sendSystemMessage(Component.literal("World not found!").withStyle(net.minecraft.ChatFormatting.RED));
                return false;
            }
            
            player.teleportTo(
                targetWorld,
                x, y, z,
                Set.of(), // relative movements (empty for absolute position)
                yaw, pitch,
                false
            );
            // This method does not send a success message; the caller sends it when this returns
            // true.
            return true;
        }
    }
}
