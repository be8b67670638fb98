// Stand-in for the Fabric loader's ClientModInitializer: plain, not a rebuild.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
