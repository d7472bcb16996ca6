package com.meldevik.mixin;

import com.meldevik.MeldeVikTracker;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_5250;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Prepends a bold colored square to the player-list name of any tracked player
// whose verdict is not CLEAR: red for cheaters, yellow otherwise.
@Mixin(class_355.class)
public class PlayerListHudMixin {

    /**
     * RETURN with cancellable lets this replace the name the method already built.
     */
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void meldevik$badgeName(class_640 entry,
                                     CallbackInfoReturnable<class_2561> cir) {
        // Matched by profile UUID or name. Untracked and CLEAR players keep their name unchanged.
        MeldeVikTracker.Entry tracked = MeldeVikTracker.getByUuidOrName(
            entry.method_2966().getId(), entry.method_2966().getName());
        if (tracked == null || tracked.verdict == MeldeVikTracker.Verdict.CLEAR) return;

        class_2561 original = cir.getReturnValue();
        // A null name is left as is, not badged.
        if (original == null) return;

        boolean cheater = (tracked.verdict == MeldeVikTracker.Verdict.CHEATER);
        class_124 color = cheater ? class_124.field_1061 : class_124.field_1054;
        // The colored square and a space come first, with the original name appended after them.
        // Both sit under an empty parent, so the name does not inherit the square's style.
        class_5250 badged = class_2561.method_43473()
            .method_10852(class_2561.method_43470("■ ").method_27695(color, class_124.field_1067))
            .method_10852(original);
        cir.setReturnValue(badged);
    }
}
