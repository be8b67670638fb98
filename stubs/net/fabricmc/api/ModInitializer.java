// Stand-in for the Fabric loader's ModInitializer: plain, not a rebuild.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
