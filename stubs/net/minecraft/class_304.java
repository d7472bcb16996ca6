// Stand-in for Minecraft's KeyBinding (class_304): a press of the bound key counts one
// wasPressed.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, class_304> BY_KEY = new HashMap<>();

    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    /**
     * Ignores the type argument and keys bindings by the raw code, whereas Minecraft keys them by
     * an input key built from both.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
        BY_KEY.put(code, this);
    }

    static void onKeyPressed(int code) {
        class_304 binding = BY_KEY.get(code);
        if (binding != null) binding.timesPressed++;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getCode() {
        return code;
    }

    public String getCategory() {
        return category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
