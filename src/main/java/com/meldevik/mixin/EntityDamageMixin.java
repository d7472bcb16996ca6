/*
 * Reports damage to players: once the hooked method finishes with the packet, the victim id is
 * read and the rest is queued through client.execute, which resolves the victim, keeps only
 * players, and passes it with its damage source to MeldeVik.onPlayerDamaged.
 */
package com.meldevik.mixin;

import com.meldevik.MeldeVik;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class EntityDamageMixin {

	@Inject(method = "method_49034", at = @At("TAIL"))
	private void meldevik$onEntityDamage(class_8143 packet, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null) return;

		int victimId = packet.comp_1267();

		client.execute(() -> {
			// Checked again because the world or local player can be gone by the time the queued
			// task runs.
			if (client.field_1687 == null || client.field_1724 == null) return;
			class_1297 victimEntity = client.field_1687.method_8469(victimId);
			if (!(victimEntity instanceof class_1657 victim)) return;
			class_1282 source = packet.method_49071(client.field_1687);
			if (source != null) {
				MeldeVik.getInstance().onPlayerDamaged(victim, source);
			}
		});
	}
}
