// Stand-in for Minecraft's Box (class_238), an axis-aligned box.
package net.minecraft;

public class class_238 {
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_238 method_35580(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 - x, field_1325 - y,
                field_1324 - z);
    }

    /** True when the two boxes overlap (touching faces do not count). */
    public boolean intersects(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325
                && field_1325 > o.field_1322 && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }
}
