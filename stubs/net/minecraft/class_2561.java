// Stand-in for Minecraft's Text (class_2561).
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    /**
     * Keeps no formatting, unlike Minecraft's ordered text, which keeps styles.
     */
    default class_5481 method_30937() {
        String s = getString();
        return () -> s;
    }
}
