// Stand-in for Minecraft's client launch: plain, not a rebuild. Starts the loader's entrypoints in the
// client environment (agent argument "client"), runs the game client's run() and ends.
package net.minecraft.client;

import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.class_310;

public final class StandinClient {
    private StandinClient() {
    }

    public static void main(String[] args) {
        StandinLoader.INSTANCE.startEntrypoints();
        class_310 client = new class_310(20);
        client.method_1514();
        System.out.println("Client (" + StandinLoader.INSTANCE.getEnvironmentType() + ") ran " + client.getFrames() + " frames.");
    }
}
