package com.ixritia.maha;

/**
 * Attribute sets read with obtainStyledAttributes; an attribute's index in its array is the index
 * passed to the TypedArray getters.
 */
final class Styleables {

    /**
     * SlidingPanel's attributes: 0 is animationDuration (milliseconds).
     */
    static final int[] SlidingPanel = { R.attr.animationDuration };

    private Styleables() {
    }
}
