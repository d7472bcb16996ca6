// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the player list, and the entity
// animation, damage and status packets, each followed by the mod's mixins at TAIL as the loader's
// weaving would run them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.impl.MixinWeaving;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class class_634 {
    private final Map<UUID, class_640> playerList = new HashMap<>();

    public void addPlayerListEntry(class_640 entry) {
        playerList.put(entry.method_2966().getId(), entry);
    }

    public void removePlayerListEntry(UUID uuid) {
        playerList.remove(uuid);
    }

    public class_640 method_2871(UUID uuid) {
        return playerList.get(uuid);
    }

    public void method_11160(class_2616 packet) {
        MixinWeaving.inject(this, "method_11160", new CallbackInfo("method_11160", false), packet);
    }

    public void method_49034(class_8143 packet) {
        MixinWeaving.inject(this, "method_49034", new CallbackInfo("method_49034", false), packet);
    }

    public void method_11148(class_2663 packet) {
        MixinWeaving.inject(this, "method_11148", new CallbackInfo("method_11148", false), packet);
    }
}
