// Stand-in for the Fabric loader itself: plain, not a rebuild. Reads fabric.mod.json from the class
// path, names the mixin configs of the environment, and creates and calls the entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class StandinLoader implements FabricLoader {
    public static final StandinLoader INSTANCE = new StandinLoader();
    /** The game's run directory; config/ lies under it. */
    public static final String GAME_DIR_PROPERTY = "fabric.gameDir";

    private final List<JsonObject> mods = new ArrayList<>();
    private EnvType environment = EnvType.SERVER;
    private boolean started;

    private StandinLoader() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    @Override
    public Path getConfigDir() {
        return Paths.get(System.getProperty(GAME_DIR_PROPERTY, ".")).resolve("config");
    }

    /** Mixin config names of every mod for this environment ("client"/"server" entries, or both). */
    List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                } else if (!entry.getAsJsonObject().has("environment")
                        || entry.getAsJsonObject().get("environment").getAsString().equalsIgnoreCase(environment.name())) {
                    // An entry whose environment is "*" matches neither CLIENT nor SERVER, so it
                    // is skipped on both sides, while Fabric applies such a config on both.
                    configs.add(entry.getAsJsonObject().get("config").getAsString());
                }
            }
        }
        return configs;
    }

    /** Creates and calls the "main" entrypoints, then in the client environment the "client" ones; once. */
    public synchronized void startEntrypoints() {
        if (started) {
            return;
        }
        started = true;
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer)entrypoint).onInitialize();
        }
        // Fabric also calls the "server" entrypoints on a dedicated server, but this stub calls
        // none for SERVER.
        if (environment == EnvType.CLIENT) {
            for (Object entrypoint : entrypoints("client")) {
                ((ClientModInitializer)entrypoint).onInitializeClient();
            }
        }
    }

    private List<Object> entrypoints(String key) {
        List<Object> instances = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                String className = entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("value").getAsString();
                try {
                    // Only the public no-argument constructor is used. Fabric's default adapter
                    // also accepts Class::field and Class::method values and honors a named
                    // adapter; such entries fail here with IllegalStateException.
                    instances.add(Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className, e);
                }
            }
        }
        return instances;
    }
}
