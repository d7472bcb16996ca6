// Stand-in for Minecraft's PlayerEntity (class_1657): a player with an attack cooldown.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    /** Attack charge from 0 to 1; 1 is a full-charge swing. */
    public float attackCooldownProgress = 1.0f;

    public class_1657(UUID uuid, String name) {
        super(uuid, name);
    }

    public float method_7261(float baseTime) {
        return attackCooldownProgress;
    }
}
