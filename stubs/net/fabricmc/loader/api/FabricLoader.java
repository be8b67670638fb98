// Stand-in for the Fabric loader's FabricLoader: plain, not a rebuild; only what villageraimod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.StandinLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinLoader.INSTANCE;
    }

    Path getConfigDir();
}
