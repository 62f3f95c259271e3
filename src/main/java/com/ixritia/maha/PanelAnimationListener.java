/*
 * Animation listener that acts only at the start, setting the panel VISIBLE as soon as the
 * animation begins. End and repeat do nothing, so the panel stays visible after the animation
 * finishes.
 */
package com.ixritia.maha;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes a SlidingPanel visible when its animation starts, so the panel is seen while it fades in.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
    final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
