/*
 * Starts a separate JVM that runs the client main class, with the java agent from a system
 * property in client mode. It then reads the child's merged output to check that the mod
 * entrypoint and the client mixin ran and that nothing threw.
 */
package com.talvito.villagerai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** J16: the client start runs the client entrypoint and the client mixin without error. */
class ClientStartTest {
    @Test
    void clientStartRunsWithClientMixin() throws Exception {
        String agent = System.getProperty("standin.agentJar");
        // The child's game directory is set to this temp file's directory, and all of the child's
        // output goes into the file.
        Path output = Files.createTempFile("client", ".log");
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agent + "=client",
                "-Dmixin.debug.verbose=true",
                "-Dfabric.gameDir=" + output.getParent(),
                "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.StandinClient")
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String log = Files.readString(output, StandardCharsets.UTF_8);
        // The log is passed as the failure message, so a non-zero exit shows the child's output.
        assertEquals(0, process.exitValue(), log);
        assertTrue(log.contains("VillagerAI Mod initialized."), log);
        assertTrue(log.contains("Client (CLIENT) ran 20 frames."), log);
        // With verbose mixin debugging on, the mixin's name in the output shows that it was
        // processed.
        assertTrue(log.contains("ExampleClientMixin"), log);
        // Any output containing Exception fails the run, even when the exit code is 0.
        assertFalse(log.contains("Exception"), log);
    }
}
