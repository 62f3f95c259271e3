package com.ixritia.maha;

import android.graphics.Color;

/**
 * Turns a colour string such as "#bebebe" or "#7f333333" into a colour int.
 */
final class ColorParser {

    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException when the string is not a colour.
     */
    static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }
}
