/*
 * Reports totem pops for any entity: the status byte is filtered before anything is queued, and
 * the entity lookup and the MeldeVik.onTotemPop call run later through client.execute.
 */
package com.meldevik.mixin;

import com.meldevik.MeldeVik;

import net.minecraft.class_1297;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Totem pops arrive as entity status 35 and are reported for any entity.
@Mixin(class_634.class)
public class EntityStatusMixin {

    private static final byte USE_TOTEM_OF_UNDYING = 35;

    @Inject(method = "method_11148", at = @At("TAIL"))
    private void meldevik$onEntityStatus(class_2663 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        if (packet.method_11470() != USE_TOTEM_OF_UNDYING) return;

        client.execute(() -> {
            // The world may have been cleared between queuing and running, so it is checked again
            // before the entity is resolved.
            if (client.field_1687 == null) return;
            class_1297 entity = packet.method_11469(client.field_1687);
            // Skips pops whose entity the local world cannot resolve.
            if (entity != null) {
                MeldeVik.getInstance().onTotemPop(entity);
            }
        });
    }
}
