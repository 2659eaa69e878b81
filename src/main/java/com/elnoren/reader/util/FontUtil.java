package com.elnoren.reader.util;

/**
 * Text levels: 0 (smallest) to MAX_TEXT_LEVEL, each 2 sp larger than the one before.
 */
public class FontUtil {
    public static final int MAX_TEXT_LEVEL = 6;

    public static int getDefaultTextLevel() {
        return 2;
    }

    /**
     * The text size in pixels for a level at the given density.
     */
    public static float getTextSize(int textLevel, float density) {
        // For example, level 2 at density 2 gives (14 + 4) · 2 = 36 px. The level is not clamped
        // here.
        return (14 + 2 * textLevel) * density;
    }
}
