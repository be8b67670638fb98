// Stand-in for Minecraft's game client (class_310): plain, not a rebuild; only run() exists, which
// ticks the client's frame counter until it is told to stop.
package net.minecraft;

public class class_310 {
    private final int framesToRun;
    private int frames;

    public class_310(int framesToRun) {
        this.framesToRun = framesToRun;
    }

    public int getFrames() {
        return frames;
    }

    /**
     * Only counts frames, unlike Minecraft's game loop.
     */
    public void method_1514() {
        while (frames < framesToRun) {
            frames++;
        }
    }
}
