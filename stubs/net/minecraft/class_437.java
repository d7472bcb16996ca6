// Stand-in for Minecraft's Screen (class_437): init on setScreen, child widgets drawn in order,
// clicks, drags, releases and scrolling passed to children as Minecraft's parent elements do, and
// Esc closing the screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785; // title
    protected class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** What setScreen does: hand the client and the scaled size to the screen, then init it. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    public List<class_364> children() {
        return children;
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_339 widget) widget.render(context);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                focused = child;
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        for (class_364 child : children) {
            if (child.isMouseOver(mouseX, mouseY)) return child.method_25406(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : children) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc closes the screen even when method_25421 returns false, unlike Minecraft, which
        // checks it first, and no Tab or arrow key moves focus as it does in Minecraft's screens.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }
}
