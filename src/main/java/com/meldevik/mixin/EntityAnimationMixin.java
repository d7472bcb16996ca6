package com.meldevik.mixin;

import com.meldevik.MeldeVik;

import net.minecraft.class_1297;
import net.minecraft.class_2616;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Animation ids 4 and 5 are the critical-hit effects. The packet only carries
// the victim's entity id, so crits are reported for any victim, not just the
// local player.
@Mixin(class_634.class)
public class EntityAnimationMixin {

    /**
     * Runs after the vanilla handler for this packet has finished.
     */
    @Inject(method = "method_11160", at = @At("TAIL"))
    private void meldevik$onEntityAnimation(class_2616 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        int animationId = packet.method_11267();
        // Every other animation id returns here, before any task is queued.
        if (animationId != 4 && animationId != 5) return;

        int victimId = packet.method_11269();
        // Only the victim id is captured. The entity is looked up when the task runs, so the world
        // is checked again in case it is gone by then.
        client.execute(() -> {
            if (client.field_1687 == null) return;
            class_1297 victim = client.field_1687.method_8469(victimId);
            if (victim != null) {
                MeldeVik.getInstance().onCritHit(victim);
            }
        });
    }
}
