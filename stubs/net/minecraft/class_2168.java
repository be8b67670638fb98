// Stand-in for Minecraft's ServerCommandSource (class_2168): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final class_3218 world;
    private final class_243 position;
    private final int permissionLevel;
    private final Consumer<String> output;

    public class_2168(class_3218 world, class_243 position, int permissionLevel, Consumer<String> output) {
        this.world = world;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_3218 method_9225() {
        return world;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // Writes every message to the output and ignores the broadcast flag; Minecraft also sends
        // broadcast feedback to operators.
        output.accept(feedback.get().getString());
    }
}
