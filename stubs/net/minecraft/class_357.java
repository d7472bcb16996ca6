// Stand-in for Minecraft's SliderWidget (class_357): a click or drag sets the value from the
// mouse x, then applyValue runs if it changed and updateMessage always.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    private void setValueFromMouse(double mouseX) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (getX() + 4)) / (getWidth() - 8)));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }
}
