// Stand-in for Minecraft's LivingEntity (class_1309): hands, item use and climbing.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public class_1799 offHand = class_1799.EMPTY;
    public class_1799 activeItem = class_1799.EMPTY;
    public boolean climbing;

    public class_1309(UUID uuid, String name) {
        super(uuid, name);
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public class_1799 method_6030() {
        return activeItem;
    }

    /**
     * Reads activeItem here, whereas Minecraft reads a tracked using-item flag.
     */
    public boolean method_6115() {
        return activeItem != class_1799.EMPTY;
    }

    public boolean method_6101() {
        return climbing;
    }
}
