/*
 * Sets up the mod at load time by creating the four managers as shared static fields before
 * anything can use them. It then registers the commands and hooks server events: a death saves the
 * player's position for /back, and server start and stop switch the periodic position snapshots on
 * and off.
 */
package com.example;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleMod implements ModInitializer {
    public static final String MOD_ID = "sethome";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    public static HomeManager HOME_MANAGER;
    public static TpaManager TPA_MANAGER;
    public static BackManager BACK_MANAGER;
    public static WarpManager WARP_MANAGER;

    @Override
    public void onInitialize() {
        HOME_MANAGER = new HomeManager();
        TPA_MANAGER = new TpaManager();
        BACK_MANAGER = new BackManager();
        WARP_MANAGER = new WarpManager();
        
        // The command handlers read the static manager fields, so those fields are set before
        // registration.
        ModCommands.register();
        
        // Register death event to save position
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // AFTER_DEATH fires for every living entity; only players are recorded.
            if (entity instanceof ServerPlayer player) {
                BACK_MANAGER.savePosition(player);
            }
        });
        
        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            BACK_MANAGER.startPeriodicUpdates(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> BACK_MANAGER.stopPeriodicUpdates());
        
        LOGGER.info("SetHome mod initialized!");
    }
}
