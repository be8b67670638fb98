/*
 * Starts the mod through the loader's entrypoints, with switches passed as system properties. Also
 * builds flat worlds, spawns and ticks villagers, and reads their memories and TaskData.
 * System.err is copied into an in-memory buffer that log(), count() and clearLog() read. loadMod()
 * installs that capture, so log text is only seen after it has run.
 */
package com.talvito.villagerai.testsupport;

import com.talvito.villagerai.util.TaskData;
import com.talvito.villagerai.util.VillagerAITaskDataProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

/**
 * Test helper: loads the mod the way the host does (loader entrypoints, run directory in a temp
 * folder), builds flat worlds with villagers, ticks them and captures the log.
 */
public final class TestVillage {
    /**
     * Shared by every test in the JVM; it keeps growing until clearLog() resets it.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private TestVillage() {
    }

    /** Sets "villageraimod.<key>" switches, points the run directory at a temp folder and starts the mod. */
    public static void loadMod(String... keyValues) {
        // Reads arguments as key, value pairs; a trailing key without a value is ignored, e.g.
        // ("a","1","b") sets only villageraimod.a.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            System.setProperty("villageraimod." + keyValues[i], keyValues[i + 1]);
        }
        // The run directory is created only once per JVM; later calls keep the first one.
        if (System.getProperty(StandinLoader.GAME_DIR_PROPERTY) == null) {
            try {
                System.setProperty(StandinLoader.GAME_DIR_PROPERTY, Files.createTempDirectory("villageraimod-run").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Capture is installed before the entrypoints start, so startup messages land in the
        // buffer too.
        captureLog();
        StandinLoader.INSTANCE.startEntrypoints();
    }

    /** Stone floor at y=0 over -radius..radius; villagers stand at y=1. */
    public static class_3218 flatWorld(int radius) {
        class_3218 world = new class_3218();
        // Covers (2*radius+1) squared blocks, e.g. 49x49 for radius 24.
        world.fill(new class_2338(-radius, 0, -radius), new class_2338(radius, 0, radius), class_2246.STONE.getDefaultState());
        return world;
    }

    public static class_1646 villager(class_3218 world, class_3852 profession, class_2338 feet) {
        class_1646 villager = new class_1646(world, profession);
        // Adding 0.5 centres the villager on the block.
        villager.setPosition(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
        world.spawnEntity(villager);
        return villager;
    }

    public static void remember(class_1646 villager, class_4140<class_4208> memory, class_2338 pos) {
        // Stores a class_4208 built from method_27983 of the villager's world and pos, which
        // memory() reads back.
        villager.method_18868().method_18878(memory, class_4208.method_19443(villager.method_37908().method_27983(), pos));
    }

    public static void tick(class_3218 world, int ticks) {
        for (int i = 0; i < ticks; i++) {
            world.tick();
        }
    }

    /** The position a HOME/JOB_SITE/MEETING_POINT memory holds, or null. */
    public static class_2338 memory(class_1646 villager, class_4140<class_4208> type) {
        // An empty memory gives null, so assertEquals can compare it directly.
        return villager.method_18868().method_46873(type).map(class_4208::comp_2208).orElse(null);
    }

    public static Optional<class_4142> walkTarget(class_1646 villager) {
        return villager.method_18868().method_46873(class_4140.field_18445);
    }

    /** How often the text occurs in the captured log. */
    public static int count(String text) {
        // Quoting makes regex characters literal, and limit -1 keeps trailing empty pieces, so the
        // count is pieces minus one: "xAyA" split on "A" gives three pieces, so 2; an empty log
        // gives one piece, so 0.
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    public static TaskData taskData(class_1646 villager) {
        // The cast throws ClassCastException if the villager class does not implement
        // VillagerAITaskDataProvider.
        return ((VillagerAITaskDataProvider)villager).getVillagerAI$taskData();
    }

    /** Everything logged since the mod was loaded (slf4j-simple writes to System.err). */
    public static String log() {
        // Decodes as UTF-8, the charset TeeStream writes with.
        return LOG.toString(StandardCharsets.UTF_8);
    }

    public static void clearLog() {
        LOG.reset();
    }

    /**
     * The instanceof check keeps repeated loadMod() calls from wrapping again, which would copy
     * each byte into LOG twice; synchronized makes the check and the swap one step.
     */
    private static synchronized void captureLog() {
        if (System.err instanceof TeeStream) {
            return;
        }
        System.setErr(new TeeStream(System.err));
    }

    private static final class TeeStream extends PrintStream {
        TeeStream(OutputStream original) {
            // Each write goes first to the original stream, then to LOG; the PrintStream flushes
            // automatically.
            super(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    original.write(b);
                    LOG.write(b);
                }

                @Override
                public void write(byte[] bytes, int off, int len) throws IOException {
                    // Overriding the array form copies whole ranges instead of falling back to
                    // byte-by-byte writes.
                    original.write(bytes, off, len);
                    LOG.write(bytes, off, len);
                }
            }, true, StandardCharsets.UTF_8);
        }
    }
}
