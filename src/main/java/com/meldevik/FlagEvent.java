/*
 * Immutable record of one flagged combat observation with a millisecond timestamp, a severity
 * level, a label and detail text, plus helpers for drawing it.
 */
package com.meldevik;

import net.minecraft.class_124;

public record FlagEvent(long timeMillis, int severity, String label, String detail) {
    public static final int SOFT = 0;
    public static final int MODERATE = 1;
    public static final int SEVERE = 2;

    /**
     * Only SEVERE and MODERATE get their own colours; SOFT and any other severity value fall
     * through to the default.
     */
    public class_124 color() {
        return switch (severity) {
            case SEVERE -> class_124.field_1061;
            case MODERATE -> class_124.field_1065;
            default -> class_124.field_1054;
        };
    }

    public String bullet() {
        return "●";
    }
}
