/*
 * Mod entry point: on initialization it loads the configuration, registers the chat commands, then
 * logs the performance and diagnostics settings taken from the loaded configuration.
 */
package com.talvito.villagerai;

import com.talvito.villagerai.command.VillagerAICommands;
import com.talvito.villagerai.util.VillagerAIConfig;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VillagerAIMod implements ModInitializer {
    public static final String MOD_ID = "villageraimod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        VillagerAIConfig config = VillagerAIConfig.load();
        VillagerAICommands.register();
        LOGGER.info("VillagerAI Mod initialized. performance={}, diagnostics={}, commands=/villagerai status",
                config.performanceMode(), config.enableDiagnostics());
    }
}
