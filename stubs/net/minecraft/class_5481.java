// Stand-in for Minecraft's OrderedText (class_5481): one laid-out line of characters.
package net.minecraft;

public interface class_5481 {
    String asString();
}
