// Stand-in for Minecraft's PlayerListHud (class_355): the tab-list name, then the mod's mixins
// at RETURN, as the loader's weaving would run them.
package net.minecraft;

import net.fabricmc.loader.impl.MixinWeaving;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class class_355 {
    public class_2561 method_1918(class_640 entry) {
        class_2561 name = class_2561.method_43470(entry.method_2966().getName());
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("method_1918", true, name);
        MixinWeaving.inject(this, "method_1918", cir, entry);
        return cir.getReturnValue();
    }
}
