// Stand-in for Minecraft's ClickableWidget (class_339): bounds, message, visible and active, and a
// left click inside the bounds of a visible, active widget.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private final int x;
    private int y;
    private final int width;
    private final int height;
    private class_2561 message;
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public class_2561 getMessage() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    /**
     * Draws a flat rectangle and centred text where Minecraft draws the widget's textures.
     */
    public void render(class_332 context) {
        if (!field_22764) return;
        context.method_25294(x, y, x + width, y + height, field_22763 ? 0xFF555555 : 0xFF333333);
        class_327 renderer = class_310.method_1551().field_1772;
        context.method_27535(renderer, message, x + (width - renderer.method_27525(message)) / 2,
                y + (height - 8) / 2, 0xFFFFFF);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound plays, unlike Minecraft, which plays one before onClick.
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY) {
    }
}
