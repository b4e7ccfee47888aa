// Stand-in for the Minecraft dedicated server, doing Fabric Loader's part too: it starts the mods that
// fabric.mod.json names, keeps three flat levels and the players, runs all on one server thread and
// reads its console from standard input.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final String USAGE = "Usage: join NAME | NAME /COMMAND ARGS | /COMMAND ARGS | move NAME X Y Z [DIMENSION]"
            + " | kill NAME | leave NAME | wait SECONDS | stop";
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            if (!line.isBlank()) server.console(line);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // The server thread would keep the process alive.
        System.exit(0);
    }

    public static MinecraftServer start() throws Exception {
        MinecraftServer server = new MinecraftServer();
        for (String dimension : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(dimension));
            DimensionType type = dimension.equals("overworld") ? new DimensionType(-64, 384) : new DimensionType(0, 256);
            server.levels.put(key, new ServerLevel(server, key, type));
        }
        // Fabric Loader's part: each mod's fabric.mod.json names the classes whose onInitialize() starts it.
        for (URL mod : Collections.list(MinecraftServer.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                for (JsonElement main : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        LOGGER.info("Done! {}", USAGE);
        return server;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    // Runs one console line on the server thread and returns when it is done; wait pauses the console.
    public void console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].equals("wait")) {
            // No ticks happen here; a real server ticks twenty times a second, and this server
            // thread only runs submitted tasks.
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else {
            thread.submit(() -> run(line.trim(), words)).get();
        }
    }

    private void run(String line, String[] words) {
        try {
            if (line.startsWith("/")) {
                command(null, line.substring(1));
            } else if (words[0].equals("join")) {
                playerList.getPlayers().add(spawn(words[1]));
                LOGGER.info("{} joined the game", words[1]);
            } else {
                boolean typed = words[1].startsWith("/");
                String name = typed ? words[0] : words[1];
                ServerPlayer player = playerList.getPlayerByName(name);
                if (player == null) {
                    LOGGER.warn("{} is not online", name);
                } else if (typed) {
                    command(player, line.substring(line.indexOf('/') + 1));
                } else if (words[0].equals("move")) {
                    ServerLevel level = words.length > 5 ? level(words[5]) : player.level();
                    player.teleportTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                            Set.of(), player.getYRot(), player.getXRot(), false);
                } else if (words[0].equals("kill")) {
                    // The player respawns at once, whereas on a real server a dead player stays
                    // dead until the client asks to respawn.
                    ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new DamageSource());
                    ServerPlayer respawned = spawn(name);
                    playerList.getPlayers().set(playerList.getPlayers().indexOf(player), respawned);
                    ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, respawned, false);
                } else if (words[0].equals("leave")) {
                    playerList.getPlayers().remove(player);
                    LOGGER.info("{} left the game", name);
                } else {
                    LOGGER.warn(USAGE);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("{} ({})", USAGE, e.toString());
        }
    }

    private void command(ServerPlayer player, String command) {
        try {
            dispatcher.execute(command, new CommandSourceStack(this, player));
        } catch (CommandSyntaxException e) {
            // As on a real server: a red message to the player, a log line for the console.
            if (player != null) player.sendSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            else LOGGER.warn(e.getMessage());
        }
    }

    private ServerLevel level(String dimension) {
        return levels.get(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(dimension)));
    }

    // Players join and respawn at the overworld spawn, standing on the ground.
    private ServerPlayer spawn(String name) {
        // This is a fixed spot, whereas a real server returns a rejoining player to where they
        // left and respawns the dead at their respawn point or the world spawn.
        return new ServerPlayer(level("overworld"), name, 0.5, ServerLevel.SURFACE, 0.5);
    }
}
