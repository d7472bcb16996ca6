// Stand-in for Minecraft's TextRenderer (class_327): a fixed glyph width, font height 9, word wrap.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int GLYPH_WIDTH = 6;

    public final int field_2000 = 9;

    /**
     * Each character counts 6 wide here, unlike Minecraft, which measures each glyph.
     */
    public int method_27525(class_5348 text) {
        return text.getString().length() * GLYPH_WIDTH;
    }

    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && next.length() * GLYPH_WIDTH > width) {
                lines.add(class_2561.method_43470(line).method_30937());
                next = word;
            }
            line = next;
        }
        lines.add(class_2561.method_43470(line).method_30937());
        return lines;
    }
}
