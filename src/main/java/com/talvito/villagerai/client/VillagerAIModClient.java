package com.talvito.villagerai.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side initializer for the Villager AI Mod.
 */
@Environment(EnvType.CLIENT)
public class VillagerAIModClient implements ClientModInitializer {
    /**
     * Nothing is registered here, so loading this initializer on the client has no effect beyond
     * satisfying the entry point.
     */
    @Override
    public void onInitializeClient() {
    }
}
