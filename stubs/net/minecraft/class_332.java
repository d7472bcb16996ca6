// Stand-in for Minecraft's DrawContext (class_332): records the text and rectangles drawn, with the
// matrix stack applied, so a run can print or check what the HUD and screens show.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class class_332 {
    /** One draw call; text is null for a filled rectangle or a border. */
    public record Drawn(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return (text == null ? "rectangle" : text) + " @ " + x + "," + y;
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final int width;
    private final int height;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void record(String text, int x, int y, int color) {
        Vector3f p = matrices.peek().transformPosition(new Vector3f(x, y, 0));
        drawn.add(new Drawn(text, Math.round(p.x), Math.round(p.y), color));
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record(null, x1, y1, color);
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        record(null, x, y, color);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        record(text.toString(), x, y, color);
        return x + renderer.method_27525(text);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        record(text.asString(), x, y, color);
        return x + text.asString().length() * class_327.GLYPH_WIDTH;
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_27535(renderer, text, centerX - renderer.method_27525(text) / 2, y, color);
    }
}
