// Stand-in for Minecraft's EntityAnimationS2CPacket (class_2616).
package net.minecraft;

public class class_2616 {
    private final int entityId;
    private final int animationId;

    public class_2616(class_1297 entity, int animationId) {
        this.entityId = entity.id;
        this.animationId = animationId;
    }

    public int method_11269() {
        return entityId;
    }

    public int method_11267() {
        return animationId;
    }
}
