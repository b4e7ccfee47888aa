/*
 * Keeps pending player-to-player teleport requests and carries them out when the target accepts.
 * Both send methods queue a request under the target's UUID and message both players. A flag on
 * each request records which player moves. acceptRequest pops the target's newest request, looks
 * up the requester among online players and teleports one player to the other. The map is the only
 * state shared between the send and accept paths.
 */
package com.example;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TpaManager {
    /**
     * Pending requests keyed by the target's UUID, oldest first and newest at the end;
     * acceptRequest deletes a key once its list is empty, so a present key usually has requests
     * waiting.
     */
    private final Map<UUID, LinkedList<TpaRequest>> requests = new ConcurrentHashMap<>();

    /**
     * On accept, the requester is moved to the target. Each call appends a new entry, so repeated
     * requests from the same player queue up as separate entries.
     */
    public void sendTpaRequest(ServerPlayer requester, ServerPlayer target) {
        // computeIfAbsent creates the target's list on its first request and reuses it afterwards.
        LinkedList<TpaRequest> list = requests.computeIfAbsent(target.getUUID(), k -> new LinkedList<>());
        list.addLast(new TpaRequest(requester.getUUID(), target.getUUID(), false, System.currentTimeMillis()));
        requester.sendSystemMessage(Component.literal("Teleport request sent to ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.YELLOW)));
        target.sendSystemMessage(Component.literal(requester.getName().getString()).withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(" wants to teleport to you. Use ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal("/tpaccept").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" to accept.").withStyle(ChatFormatting.GREEN)));
    }

    /**
     * Same as sendTpaRequest but with here set to true, so on accept the target is moved to the
     * requester.
     */
    public void sendTpaHereRequest(ServerPlayer requester, ServerPlayer target) {
        LinkedList<TpaRequest> list = requests.computeIfAbsent(target.getUUID(), k -> new LinkedList<>());
        list.addLast(new TpaRequest(requester.getUUID(), target.getUUID(), true, System.currentTimeMillis()));
        requester.sendSystemMessage(Component.literal("Teleport request sent to ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.YELLOW)));
        target.sendSystemMessage(Component.literal(requester.getName().getString()).withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(" wants you to teleport to them. Use ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal("/tpaccept").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" to accept.").withStyle(ChatFormatting.GREEN)));
    }

    public boolean acceptRequest(ServerPlayer player) {
        LinkedList<TpaRequest> list = requests.get(player.getUUID());
        if (list == null || list.isEmpty()) return false;
        // Takes the newest request first: if A and then B ask the same player, the first accept
        // serves B and A's request waits for the next accept.
        TpaRequest req = list.removeLast();
        // Drops the emptied list so the map does not keep an entry for every player who was ever
        // asked.
        if (list.isEmpty()) requests.remove(player.getUUID());

        // Resolves the stored UUID through the server's player list, which finds only players who
        // are currently online.
        ServerPlayer requester = player.level().getServer().getPlayerList().getPlayer(req.requester);
        if (requester == null) {
            player.sendSystemMessage(Component.literal("That player is no longer online.").withStyle(ChatFormatting.RED));
            // Returns true even here, because the request was consumed and the player was already
            // told why nothing happened.
            return true;
        }

        // here is true for a request from sendTpaHereRequest: the accepting player jumps to the
        // requester's position, world and facing.
        if (req.here) {
            player.teleportTo(requester.level(), requester.getX(), requester.getY(), requester.getZ(), Set.of(), requester.getYRot(), requester.getXRot(), false);
            player.sendSystemMessage(Component.literal("Teleported to ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(requester.getName().getString()).withStyle(ChatFormatting.YELLOW)));
            requester.sendSystemMessage(Component.literal(player.getName().getString()).withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" accepted your teleport request!").withStyle(ChatFormatting.GREEN)));
        } else {
            // Plain request from sendTpaRequest: the requester jumps to the accepting player's
            // position, world and facing.
            requester.teleportTo(player.level(), player.getX(), player.getY(), player.getZ(), Set.of(), player.getYRot(), player.getXRot(), false);
            requester.sendSystemMessage(Component.literal("Teleported to ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(player.getName().getString()).withStyle(ChatFormatting.YELLOW)));
            player.sendSystemMessage(Component.literal("Accepted ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(requester.getName().getString()).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("'s teleport request!").withStyle(ChatFormatting.GREEN)));
        }

        return true;
    }

    /**
     * One queued request. The requester UUID and the here flag decide the teleport, and it also
     * stores the target UUID and the send time in milliseconds.
     */
    private record TpaRequest(UUID requester, UUID target, boolean here, long timestamp) {}
}
