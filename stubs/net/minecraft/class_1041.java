// Stand-in for Minecraft's Window (class_1041): an 854x480 window at GUI scale 2.
package net.minecraft;

public class class_1041 {
    public final int framebufferWidth = 854, framebufferHeight = 480;
    private final double scaleFactor = 2.0;

    public double method_4495() {
        return scaleFactor;
    }

    public int scaledWidth() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    public int scaledHeight() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }
}
