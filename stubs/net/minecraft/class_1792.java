// Stand-in for Minecraft's Item (class_1792): an item and the use action it has.
package net.minecraft;

public class class_1792 {
    final class_1839 useAction;

    public class_1792(class_1839 useAction) {
        this.useAction = useAction;
    }
}
