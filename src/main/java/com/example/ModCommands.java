/*
 * Registers the mod's chat commands through Fabric and maps each one to a handler. Each handler
 * resolves the calling player and delegates to the managers held on ExampleMod, returning 1 on
 * success and 0 otherwise. Random teleport is implemented here. rtp checks a per-player cooldown
 * and searches for a safe column, then scheduleTeleport runs a five-second countdown. The
 * countdown tasks run on a daemon scheduler thread, move their work onto the server thread with
 * server.execute, and share a cancelled flag. Each task checks that the player is still online and
 * has not moved, and the last one validates the spot again before teleporting. PENDING_TELEPORTS
 * keeps the latest countdown for each player.
 */
package com.example;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class ModCommands {
    /**
     * One thread for all countdowns. Its tasks only hand work to the server thread. It is a daemon
     * thread, so it cannot keep the process alive once the server has stopped.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sethome-rtp");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Values are epoch-millisecond times at which each player's /rtp cooldown ends.
     */
    private static final Map<UUID, Long> RTP_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * One entry per player; a new countdown overwrites the previous entry.
     */
    private static final Map<UUID, PendingTeleport> PENDING_TELEPORTS = new ConcurrentHashMap<>();
    private static final long RTP_COOLDOWN_MS = 60000; // 1 minute
    
    /**
     * The cancelled flag is shared by reference between this record and the five tasks of one
     * countdown, so setting it from either side stops the rest.
     */
    public record PendingTeleport(
        BlockPos pos,
        float yaw,
        float pitch,
        AtomicBoolean cancelled
    ) {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register(ModCommands::registerCommands);
        
        // Drop the pending teleport entry when the player respawns
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Removing the entry does not set its cancelled flag, so tasks already scheduled still
            // run their own online and movement checks.
            PENDING_TELEPORTS.remove(newPlayer.getUUID());
        });
    }

    private static void registerCommands(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher,
                                       net.minecraft.commands.CommandBuildContext registryAccess,
                                       net.minecraft.commands.Commands.CommandSelection environment) {
        // None of these commands sets a permission requirement, so any player can run all of them.
        dispatcher.register(Commands.literal("sethome").executes(ModCommands::sethome));
        dispatcher.register(Commands.literal("home").executes(ModCommands::home));
        dispatcher.register(Commands.literal("tpa")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ModCommands::tpa)));
        dispatcher.register(Commands.literal("tpahere")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ModCommands::tpahere)));
        dispatcher.register(Commands.literal("tpaccept").executes(ModCommands::tpaccept));
        dispatcher.register(Commands.literal("rtp").executes(ModCommands::rtp));
        dispatcher.register(Commands.literal("back").executes(ModCommands::back));
        dispatcher.register(Commands.literal("setwarp")
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ModCommands::setwarp)));
        // With no argument, /warp lists the warps; with a single word (no spaces, unquoted), it
        // teleports to that warp.
        dispatcher.register(Commands.literal("warp")
            .executes(ModCommands::listwarps)
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ModCommands::warp)));
        dispatcher.register(Commands.literal("delwarp")
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ModCommands::delwarp)));
    }

    private static int sethome(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, such
        // as the console, and Brigadier reports it as a command error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ExampleMod.HOME_MANAGER.setHome(player);
        player.sendSystemMessage(Component.literal("Home set!").withStyle(net.minecraft.ChatFormatting.GREEN));
        return 1;
    }

    private static int home(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HomeManager.HomeLocation home = ExampleMod.HOME_MANAGER.getHome(player.getUUID());
        
        if (home == null) {
            player.sendSystemMessage(Component.literal("No home set! Use /sethome first.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // teleport sends its own error messages, so this handler adds a message only on success.
        if (home.teleport(player)) {
            player.sendSystemMessage(Component.literal("Teleported to home!").withStyle(net.minecraft.ChatFormatting.GREEN));
            return 1;
        }
        return 0;
    }

    private static int tpa(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer requester = ctx.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        // The UUID comparison stops a player from sending a request to themselves before it
        // reaches the manager.
        if (requester.getUUID().equals(target.getUUID())) {
            requester.sendSystemMessage(Component.literal("You cannot teleport to yourself!").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        ExampleMod.TPA_MANAGER.sendTpaRequest(requester, target);
        return 1;
    }

    private static int tpahere(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer requester = ctx.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        if (requester.getUUID().equals(target.getUUID())) {
            requester.sendSystemMessage(Component.literal("You cannot teleport to yourself!").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        ExampleMod.TPA_MANAGER.sendTpaHereRequest(requester, target);
        return 1;
    }

    private static int tpaccept(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (ExampleMod.TPA_MANAGER.acceptRequest(player)) {
            return 1;
        } else {
            player.sendSystemMessage(Component.literal("You have no pending teleport requests.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
    }

    private static int rtp(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        
        // Check cooldown first
        long now = System.currentTimeMillis();
        Long cooldownEnd = RTP_COOLDOWNS.get(player.getUUID());
        // This follows the same pattern as /back: 59,400 ms left reads as 59 seconds.
        if (cooldownEnd != null && now < cooldownEnd) {
            long remaining = (cooldownEnd - now) / 1000;
            player.sendSystemMessage(Component.literal("You must wait " + remaining + " seconds before using /rtp again.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // Cancel any existing teleport
        PendingTeleport existing = PENDING_TELEPORTS.get(player.getUUID());
        if (existing != null) {
            // The old countdown's tasks see the flag at their next run and stop; its map entry is
            // then overwritten by scheduleTeleport.
            existing.cancelled().set(true);
        }
        
        ServerLevel world = player.level();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt excludes its upper bound, so x and z each fall in -5000 to 4999. The range is
        // centred on world origin 0,0, not on the player.
        int radius = 5000;
        // The search runs synchronously in the command handler and checks up to 200 columns before
        // it gives up.
        BlockPos safePos = findSafeLocation(world, random, radius);

        if (safePos == null) {
            player.sendSystemMessage(Component.literal("Could not find a safe location to teleport to.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // The player keeps their current facing after the teleport.
        scheduleTeleport(player, safePos, player.getYRot(), player.getXRot());
        
        // Set cooldown
        RTP_COOLDOWNS.put(player.getUUID(), now + RTP_COOLDOWN_MS);
        return 1;
    }

    private static void scheduleTeleport(ServerPlayer player, BlockPos pos, float yaw, float pitch) {
        UUID uuid = player.getUUID();
        // Movement during the countdown is measured from this position.
        Vec3 startPos = player.position();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        MinecraftServer server = player.level().getServer();
        
        // Store pending teleport
        PENDING_TELEPORTS.put(uuid, new PendingTeleport(pos, yaw, pitch, cancelled));

        // Send countdown message
        player.sendSystemMessage(Component.literal("Teleporting in 5...").withStyle(net.minecraft.ChatFormatting.YELLOW));

        // Schedule countdown messages and teleport
        for (int i = 1; i <= 5; i++) {
            // Trace: i=1 gives countdown 5 and the message "Teleporting in 4..."; i=4 gives
            // countdown 2 and "Teleporting in 1..."; i=5 gives countdown 1, which is the teleport
            // step.
            final int countdown = 6 - i;
            final boolean isFinal = (countdown == 1);
            final String msg = isFinal ? null : "Teleporting in " + (countdown - 1) + "...";

            // Each task waits i seconds from scheduling, so the messages arrive at 1 to 4 seconds
            // and the teleport at 5 seconds.
            scheduler.schedule(() -> {
                // The scheduler thread only queues this work; player lookup, messages and the
                // teleport run on the server thread.
                server.execute(() -> {
                    if (cancelled.get()) {
                        PENDING_TELEPORTS.remove(uuid);
                        return;
                    }

                    // The player is looked up by UUID each time because they may have logged out,
                    // or a respawn may have replaced the ServerPlayer object.
                    ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                    if (p == null) {
                        PENDING_TELEPORTS.remove(uuid);
                        return;
                    }

                    // Check if player moved
                    if (p.distanceToSqr(startPos) > 1.0) {
                        p.sendSystemMessage(Component.literal("Random teleport cancelled - you moved!")
                                .withStyle(net.minecraft.ChatFormatting.RED));
                        // Setting the flag makes every later task of this countdown return at its
                        // first check.
                        cancelled.set(true);
                        PENDING_TELEPORTS.remove(uuid);
                        return;
                    }

                    if (isFinal) {
                        // Final teleport at 5 seconds
                        ServerLevel targetWorld = p.level();
                        // Blocks can change during the five seconds, so the stored spot is scanned
                        // again, downward from its Y, in the player's current level.
                        BlockPos finalPos = validatePosition(targetWorld, pos);
                        
                        if (finalPos == null) {
                            p.sendSystemMessage(Component.literal("Could not find a safe location to teleport to.")
                                    .withStyle(net.minecraft.ChatFormatting.RED));
                            PENDING_TELEPORTS.remove(uuid);
                            return;
                        }
                        
                        // Save current position for /back command, only once the teleport happens
                        ExampleMod.BACK_MANAGER.savePosition(p);
                        // Adding 0.5 centres the player on the block. Y is the bottom of the air
                        // block, so the player's feet rest on the block below.
                        p.teleportTo(
                            targetWorld,
                            finalPos.getX() + 0.5,
                            finalPos.getY(),
                            finalPos.getZ() + 0.5,
                            Set.of(), // relative movements (absolute coordinates)
                            yaw,
                            pitch,
                            false
                        );
                        
                        p.sendSystemMessage(Component.literal("Teleported to a safe random location!")
                                .withStyle(net.minecraft.ChatFormatting.GREEN));
                        PENDING_TELEPORTS.remove(uuid);
                    } else {
                        // Countdown message
                        p.sendSystemMessage(Component.literal(msg)
                                .withStyle(net.minecraft.ChatFormatting.YELLOW));
                    }
                });
            }, i, TimeUnit.SECONDS);
        }
    }

    /**
     * pos is the feet position. It needs air at pos, pos+1 and pos+2, and a floor below that is
     * not air, not liquid, and not in the REPLACEABLE_BY_TREES tag.
     */
    private static boolean isSafeBlock(ServerLevel world, BlockPos pos) {
        BlockState below = world.getBlockState(pos.below());
        BlockState state = world.getBlockState(pos);
        BlockState above = world.getBlockState(pos.above());
        BlockState above2 = world.getBlockState(pos.above(2));
        
        return state.isAir()
            && above.isAir()
            && above2.isAir()
            && !below.isAir()
            && !below.liquid()
            && !below.is(BlockTags.REPLACEABLE_BY_TREES);
    }

    private static BlockPos validatePosition(ServerLevel world, BlockPos pos) {
        // With the overworld's minimum -64 and height 384, the scan range is y -63 to 315. The +1
        // keeps pos.below() inside the world, and the -5 keeps pos.above(2) below the top.
        int minY = world.dimensionType().minY() + 1;
        int maxY = world.dimensionType().minY() + world.dimensionType().height() - 5;
        
        // Scanning downward returns the highest safe spot at or below the given Y.
        for (int y = Math.min(pos.getY(), maxY); y >= minY; y--) {
            BlockPos testPos = new BlockPos(pos.getX(), y, pos.getZ());
            if (isSafeBlock(world, testPos)) {
                return testPos;
            }
        }
        // Null means the column has no safe spot; the caller reports the failure to the player.
        return null;
    }

    private static BlockPos findSafeLocation(ServerLevel world, ThreadLocalRandom random, int radius) {
        int minY = world.dimensionType().minY() + 1;
        int maxY = world.dimensionType().minY() + world.dimensionType().height() - 5;
        
        for (int attempt = 0; attempt < 200; attempt++) {
            int x = random.nextInt(-radius, radius);
            int z = random.nextInt(-radius, radius);
            
            // Get terrain height at X,Z
            int surfaceY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns whose heightmap value is at or below minY are skipped, and each skip still
            // uses one of the 200 attempts.
            if (surfaceY <= minY) continue;
            
            // Try multiple Y levels, starting from surface
            for (int y = Math.min(surfaceY, maxY); y >= minY; y--) {
                // The heightmap value is one above the topmost motion-blocking non-leaf block, so
                // the first test usually stands on the surface; lower Y values reach open spaces
                // beneath it.
                BlockPos pos = new BlockPos(x, y, z);
                if (isSafeBlock(world, pos)) {
                    return pos;
                }
            }
        }
        // Null after 200 columns without a safe spot; rtp then reports the failure and sets no
        // cooldown.
        return null;
    }

    private static int back(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // BackManager.back sends all of its own messages, so this only converts the boolean into a
        // command result.
        if (ExampleMod.BACK_MANAGER.back(player)) {
            return 1;
        }
        return 0;
    }

    private static int setwarp(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "name");
        // The result from WarpManager is passed through as 1 or 0.
        if (ExampleMod.WARP_MANAGER.createWarp(name, player)) {
            return 1;
        }
        return 0;
    }

    private static int warp(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "name");
        
        // The /back spot is saved in WarpLocation.teleport, once the warp is found.
        if (ExampleMod.WARP_MANAGER.teleportToWarp(name, player)) {
            return 1;
        }
        return 0;
    }

    private static int delwarp(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "name");
        // The name is a single word, as defined in registerCommands; the delete result is passed
        // through as 1 or 0.
        if (ExampleMod.WARP_MANAGER.deleteWarp(name, player)) {
            return 1;
        }
        return 0;
    }

    private static int listwarps(CommandContext<net.minecraft.commands.CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ExampleMod.WARP_MANAGER.listWarps(player);
        // Listing counts as success in every case, so this handler always returns 1.
        return 1;
    }
}
