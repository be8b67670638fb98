// Stand-in for Minecraft's entity (class_1297): plain, not a rebuild; only what villageraimod calls.
package net.minecraft;

import java.util.Random;
import java.util.UUID;

public class class_1297 {
    /** Seeded once per JVM: repeatable runs, and no two entities of one run share a UUID. */
    private static final Random UUIDS = new Random(0);
    public int field_6012; // age in ticks
    public boolean field_5976; // horizontal movement blocked this tick
    private final class_1937 world;
    private final UUID uuid;
    private final String typeName;
    final float width, height, eyeHeight;
    double x, y, z;
    private boolean removed, dead;
    private String customName;

    public class_1297(class_1937 world) { this(world, "entity", 0.6f, 1.8f, 1.53f); }

    class_1297(class_1937 world, String typeName, float width, float height, float eyeHeight) {
        this.world = world;
        this.typeName = typeName;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.uuid = new UUID(UUIDS.nextLong(), UUIDS.nextLong());
    }

    public class_1937 method_37908() { return world; }

    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public class_243 method_19538() { return new class_243(x, y, z); }

    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }

    public float method_17682() { return height; }

    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float method_5739(class_1297 other) {
        return (float) method_19538().method_1022(other.method_19538());
    }

    public boolean method_5805() { return !removed && !dead; }

    public boolean method_31481() { return removed; }

    public boolean method_7325() { return false; }

    public UUID method_5667() { return uuid; }

    public String method_5845() { return uuid.toString(); }

    /**
     * Gives literal text of the custom name or the type name, while Minecraft falls back to the
     * entity type's translatable name.
     */
    public class_2561 method_5477() { return class_2561.method_43470(customName != null ? customName : typeName); }

    public boolean method_16914() { return customName != null; }

    /** Writes the position (and custom name). */
    public void method_5652(class_2487 nbt) {
        nbt.method_10544("PosX", Double.doubleToLongBits(x));
        nbt.method_10544("PosY", Double.doubleToLongBits(y));
        nbt.method_10544("PosZ", Double.doubleToLongBits(z));
        if (customName != null) nbt.method_10582("CustomName", customName);
    }

    public void method_5749(class_2487 nbt) {
        if (nbt.method_10545("PosX")) {
            setPosition(Double.longBitsToDouble(nbt.method_10537("PosX")), Double.longBitsToDouble(nbt.method_10537("PosY")),
                    Double.longBitsToDouble(nbt.method_10537("PosZ")));
        }
        if (nbt.method_10545("CustomName")) customName = nbt.method_10558("CustomName");
    }

    // ---- host-only members ----

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() { field_6012++; }

    public void discard() {
        removed = true;
        world.getEntities().remove(this);
    }

    public void kill() { dead = true; }

    public void setCustomName(String name) { customName = name; }

    public class_2487 saveNbt() {
        class_2487 nbt = new class_2487();
        method_5652(nbt);
        return nbt;
    }

    public void loadNbt(class_2487 nbt) { method_5749(nbt); }

    @Override
    public String toString() { return typeName + "@" + method_24515(); }
}
