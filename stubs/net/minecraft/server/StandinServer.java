// Stand-in for Minecraft's dedicated server: plain, not a rebuild. Starts the loader's entrypoints,
// fires the command registration callback, ticks the world 20 times a second and runs each console
// line as a level-4 command at the world spawn; "stop" or end of input ends it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public class StandinServer {
    private final class_3218 world;
    private final class_2170 commands;

    public StandinServer(class_3218 world) {
        StandinLoader.INSTANCE.startEntrypoints();
        this.world = world;
        this.commands = new class_2170(class_2170.class_5364.DEDICATED);
    }

    public class_3218 getWorld() {
        return world;
    }

    public synchronized void tick() {
        world.tick();
    }

    /** Runs one command line from a source at the world spawn with the given permission level. */
    public synchronized int runCommand(String line, int permissionLevel, Consumer<String> output) {
        class_2168 source = new class_2168(world, class_243.method_24953(world.getSpawnPos()), permissionLevel, output);
        return commands.execute(source, line);
    }

    public static void main(String[] args) throws IOException {
        StandinServer server = new StandinServer(ExampleVillage.build());
        // Ten seconds of game time before the console opens, so the villagers have saved their anchors.
        for (int i = 0; i < 200; i++) {
            server.tick();
        }
        System.out.println("Server started with " + server.world.getEntities().size()
                + " entities; type 'villagerai status', 'villagerai debug nearest' or 'stop'.");
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(server::tick, 0, 50, TimeUnit.MILLISECONDS);
        try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            // Here "stop" only ends the loop; in Minecraft it is a command that saves the worlds
            // before halting.
            while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
                if (!line.isBlank()) {
                    server.runCommand(line.trim(), 4, System.out::println);
                }
            }
        } finally {
            ticker.shutdownNow();
        }
        System.out.println("Server stopped.");
    }
}
