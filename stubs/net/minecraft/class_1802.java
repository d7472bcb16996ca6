// Stand-in for Minecraft's Items (class_1802): the few items the mod and its drivers need.
package net.minecraft;

public class class_1802 {
    public static final class_1792 AIR = new class_1792(class_1839.NONE);
    public static final class_1792 field_8288 = new class_1792(class_1839.NONE); // TOTEM_OF_UNDYING
    public static final class_1792 SHIELD = new class_1792(class_1839.field_8949);
}
