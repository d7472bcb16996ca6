// Stand-in for Minecraft's Keyboard (class_309): the clipboard, and key presses that go to the
// open screen or, with none open, to the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    class_309(class_310 client) {
        this.client = client;
    }

    public void method_1455(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void onKey(int key) {
        if (client.field_1755 != null) {
            client.field_1755.method_25404(key, 0, 0);
        } else {
            class_304.onKeyPressed(key);
        }
    }
}
