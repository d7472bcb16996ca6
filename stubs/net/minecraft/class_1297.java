// Stand-in for Minecraft's Entity (class_1297): id, UUID, name, position, rotation, size and the
// ground, water and vehicle state a driver sets directly.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;

    public final int id = nextId++;
    private final UUID uuid;
    private final String name;
    class_1937 world;
    public double x, y, z;
    public float yaw, pitch, headYaw;
    public boolean onGround = true;
    public boolean touchingWater;
    public boolean riding;
    public float width = 0.6f, height = 1.8f, eyeHeight = 1.62f;

    public class_1297(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets yaw, head yaw and pitch together, as a player turning does. */
    public void look(float yaw, float pitch) {
        this.yaw = yaw;
        this.headYaw = yaw;
        this.pitch = pitch;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    /** The stand-in frame always renders at tick delta 1, where the lerped position is the current one. */
    public class_243 method_30950(float tickDelta) {
        return method_19538();
    }

    public class_243 method_33571() {
        return new class_243(x, y + eyeHeight, z);
    }

    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float method_17682() {
        return height;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public float method_5791() {
        return headYaw;
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5799() {
        return touchingWater;
    }

    public boolean method_5765() {
        return riding;
    }

    public class_1937 method_37908() {
        return world;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
