// Stand-in for Minecraft's MutableText (class_5250): literal content, formatting and siblings.
// toString() shows the formatting in brackets before the text it applies to, e.g. "[YELLOW, BOLD]■ ".
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_124> formatting = new ArrayList<>();
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    /**
     * Each call appends, so two colours both stay listed, where Minecraft's style keeps only the
     * last.
     */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting.add(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        formatting.addAll(Arrays.asList(formattings));
        return this;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(formatting.isEmpty() ? "" : formatting.toString()).append(content);
        for (class_2561 s : siblings) sb.append(s);
        return sb.toString();
    }
}
